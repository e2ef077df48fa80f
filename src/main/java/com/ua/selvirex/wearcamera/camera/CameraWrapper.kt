/*
 * Abstract base for a camera backend: it keeps the shared settings, orientation tracking and photo
 * saving, and subclasses supply opening, preview, capture and recording. It listens both to the
 * orientation sensor and to the preview TextureView. A newly available surface is stored and opens
 * the camera. Orientation events become a deviceRotation that is pushed to the texture view, to
 * the listener and, once preview runs, to the subclass. Captured JPEG bytes go through saveImage,
 * which creates a document, writes the bytes and EXIF, then has the media scanner index it; error
 * reports reset the state to IDLE and notify the listener if one is set.
 */
package com.ua.selvirex.wearcamera.camera

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.location.Location
import android.media.AudioManager
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.view.OrientationEventListener
import android.view.TextureView
import android.view.WindowManager
import com.ua.selvirex.wearcamera.App
import com.ua.selvirex.wearcamera.AppComponent
import com.ua.selvirex.wearcamera.AppLogger
import com.ua.selvirex.wearcamera.AppPreferences
import com.ua.selvirex.wearcamera.CameraListener
import androidx.documentfile.provider.DocumentFile
import com.ua.selvirex.wearcamera.ExifWriter
import com.ua.selvirex.wearcamera.LensManager
import com.ua.selvirex.wearcamera.MediaScanCallback
import com.ua.selvirex.wearcamera.MuteSoundHelper
import com.ua.selvirex.wearcamera.PhotoSizeHelper
import com.ua.selvirex.wearcamera.RecorderHolder
import com.ua.selvirex.wearcamera.SafFileManager
import com.ua.selvirex.wearcamera.VideoQualityHelper
import com.ua.selvirex.wearcamera.WearManager
import com.ua.selvirex.wearcamera.enums.CameraError
import com.ua.selvirex.wearcamera.enums.CameraMode
import com.ua.selvirex.wearcamera.enums.CameraType
import com.ua.selvirex.wearcamera.enums.ConnectionType
import com.ua.selvirex.wearcamera.enums.CurrentState
import com.ua.selvirex.wearcamera.enums.FileType
import com.ua.selvirex.wearcamera.enums.FlashMode
import com.ua.selvirex.wearcamera.enums.OrientationMode
import com.ua.selvirex.wearcamera.enums.PreviewMode
import com.ua.selvirex.wearcamera.enums.SoundMode
import com.ua.selvirex.wearcamera.enums.TimeLapseMode
import com.ua.selvirex.wearcamera.enums.TimerMode
import com.ua.selvirex.wearcamera.enums.VideoQuality
import com.ua.selvirex.wearcamera.models.PictureSize
import com.ua.selvirex.wearcamera.ui.view.AutoFitTextureView
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

abstract class CameraWrapper(val context: Context) : OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL), TextureView.SurfaceTextureListener {

    /**
     * Session lifecycle seen by this class: the error reporters set IDLE, releaseCamera sets
     * CLOSING, and RECORD_VIDEO is what makes releaseCamera stop a recording first.
     */
    enum class CameraState {
        IDLE,
        START_PREVIEW,
        PREVIEW,
        RECORD_VIDEO,
        CLOSING
    }

    lateinit var currentPictureSize: PictureSize

    lateinit var currentPreviewPictureSize: PictureSize

    lateinit var currentVideoQuality: VideoQuality

    var lastLocation: Location? = null
    var zoomPercent = 0
    var timeLapseFolderName: String? = null
    var lastPreviewFrameTime: Long = 0
    var recordStartTime: Long = 0
    /**
     * Null until a subclass or an error report assigns a state.
     */
    var cameraState: CameraState? = null
    var videoFile: DocumentFile? = null
    lateinit var cameraListener: CameraListener
    lateinit var textureView: AutoFitTextureView
    protected var surfaceTexture: SurfaceTexture? = null
    /**
     * releaseCamera releases the recorder held here and clears it to null.
     */
    var recorderHolder = RecorderHolder(14)
    protected val windowManager: WindowManager
    protected var audioManager: AudioManager
    protected var cameraManager: CameraManager
    protected var notificationManager: NotificationManager
    protected var preferenceManager: AppPreferences
    protected var storageManager: SafFileManager
    protected var locationManager: LensManager
    protected var wearManager: WearManager
    protected var photoSizeHelper: PhotoSizeHelper
    protected var videoQualityHelper: VideoQualityHelper
    protected var muteSoundHelper: MuteSoundHelper
    /**
     * -1 is never a rotation step (steps are 0, 90, 180, 270), so the first orientation event
     * always counts as a change; deviceRotation stays -1 until then.
     */
    var lastRotationStep = -1
    var deviceRotation = -1
    var currentState = CurrentState.PREVIEW
    var soundMode = SoundMode.ON
    var orientationMode = OrientationMode.AUTO_ROTATE
    var previewMode = PreviewMode.WATCH_FULL_SCREEN
    var cameraMode = CameraMode.PHOTO
    var cameraType = CameraType.BACK
    var photoFlashMode = FlashMode.OFF
    var videoFlashMode = FlashMode.OFF
    var timerMode = TimerMode.OFF
    var timeLapseMode = TimeLapseMode.ON_3
    var isAvailable = true
    var isSurfaceReady = true
    var jpegQuality = 50
    /** Least time between two preview frames sent to the watch, in ms: over Bluetooth, over Wi-Fi. */
    val nearbyPreviewInterval = 100L
    val remotePreviewInterval = 300L
    protected val lowLightLevel = 55
    protected val highLightLevel = 166
    /**
     * Locks output to portrait or landscape unless auto-rotating. Example: VERTICAL with
     * deviceRotation 180 gives 270; the initial -1 gives -1 % 360 = -1, which falls to the else
     * branch and yields 90.
     */
    protected val currentOrientation: Int
        protected get() {
            return when (orientationMode) {
                OrientationMode.AUTO_ROTATE -> deviceRotation
                OrientationMode.VERTICAL -> when (deviceRotation % 360) {
                    0, 90 -> 90
                    180, 270 -> 270
                    else -> 90
                }
                OrientationMode.HORIZONTAL -> when (deviceRotation % 360) {
                    0, 90 -> 0
                    180, 270 -> 180
                    else -> 0
                }
            }
        }

    /**
     * Every mode defaults to id 0 when unsaved, except time-lapse, which defaults to ON_3. The
     * three lateinit sizes are first set here, so reading them before this call throws. The
     * preview size follows the link type: Wi-Fi or Bluetooth.
     */
    protected fun loadSettings() {
        cameraMode = CameraMode.fromId(preferenceManager.getInt(preferenceManager.cameraModeKey, 0))
        cameraType = CameraType.fromId(preferenceManager.cameraType)
        photoFlashMode = FlashMode.fromValue(preferenceManager.getInt(preferenceManager.photoFlashModeKey, 0))
        videoFlashMode = FlashMode.fromValue(preferenceManager.getInt(preferenceManager.videoFlashModeKey, 0))
        timerMode = TimerMode.fromId(preferenceManager.getInt(preferenceManager.timerModeKey, 0))
        timeLapseMode = TimeLapseMode.fromValue(preferenceManager.getInt(preferenceManager.timeLapseModeKey, TimeLapseMode.ON_3.id))
        soundMode = SoundMode.fromId(preferenceManager.getInt(preferenceManager.soundModeKey, 0))
        orientationMode = OrientationMode.fromId(preferenceManager.getInt(preferenceManager.orientationModeKey, 0))
        previewMode = PreviewMode.fromId(preferenceManager.previewMode)
        zoomPercent = preferenceManager.getInt(preferenceManager.zoomPercentKey, 0)
        currentPictureSize = photoSizeHelper.loadSavedSize(cameraType)
        val connectionType = if (wearManager.isWifiConnected(null)) ConnectionType.WIFI else ConnectionType.BL
        currentPreviewPictureSize = photoSizeHelper.loadConnectionSize(connectionType)
        // The video quality comes from the front or back list, according to the camera type just
        // loaded.
        currentVideoQuality = if (cameraType === CameraType.FRONT) {
            VideoQuality.fromId(
                    cameraType,
                    videoQualityHelper.qualities.frontQuality())
        } else {
            VideoQuality.fromId(
                    cameraType,
                    videoQualityHelper.qualities.backQuality())
        }
    }

    /**
     * Reads the picture, preview and video sizes of the cameras before the camera is opened, so that
     * loadSettings finds them. A front camera the device lacks takes the back camera's lists. False on
     * any failure.
     */
    fun prepare(): Boolean {
        return try {
            for (type in CameraType.values()) {
                // A count of 0 or 1 maps FRONT to BACK. If a getter throws partway, the lists
                // already stored for earlier types stay in the helpers.
                val source = if (type == CameraType.BACK || cameraCount >= 2) type else CameraType.BACK
                photoSizeHelper.setSizes(type, getPictureSizes(source))
                photoSizeHelper.setSupportedSizes(type, getPreviewSizes(source))
                if (type == CameraType.FRONT) {
                    videoQualityHelper.frontVideoQualities = getVideoQualities(source)
                } else {
                    videoQualityHelper.backVideoQualities = getVideoQualities(source)
                }
            }
            true
        } catch (e: Exception) {
            AppLogger.logException(e)
            false
        }
    }

    fun asPreferenceManager() = preferenceManager

    @Suppress("unused")
    fun reportError(cameraError: CameraError) {
        cameraState = CameraState.IDLE
        if (::cameraListener.isInitialized) {
            cameraListener.onError(cameraError)
        }
    }

    @Suppress("unused")
    fun reportErrorWithCode(cameraError: CameraError, code: Int?) {
        cameraState = CameraState.IDLE
        if (code != null) {
            cameraError.errorMessage = code.toString()
        }
        if (::cameraListener.isInitialized) {
            cameraListener.onError(cameraError)
        }
    }

    @Suppress("unused")
    fun reportErrorWithMessage(cameraError: CameraError, message: String?) {
        cameraState = CameraState.IDLE
        if (message != null) {
            cameraError.errorMessage = message
        }
        if (::cameraListener.isInitialized) {
            cameraListener.onError(cameraError)
        }
    }

    /**
     * The orientation is read before the document is opened. Any failure, including a null
     * document, is caught and printed, so the image stays saved without EXIF.
     */
    protected fun writeExifMetadata(documentFile: DocumentFile?) {
        val orientation = exifOrientation
        try {
            context.contentResolver.openFileDescriptor(documentFile!!.uri, "rw")!!.use { descriptor ->
                val exif = ExifWriter(descriptor.fileDescriptor)
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
                exif.setAttribute(ExifInterface.TAG_MAKE, "WearCamera")
                writeLocationExif(exif)
                exif.save()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The hemisphere references come from the sign, e.g. latitude -33.9 gives "S" and longitude
     * 151.2 gives "E". Nothing is written when no location has arrived yet.
     */
    protected fun writeLocationExif(exif: ExifWriter) {
        lastLocation?.let {
            try {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, locationManager.toDms(it.latitude))
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,
                        if (it.latitude < 0.0) "S" else "N")
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, locationManager.toDms(it.longitude))
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,
                        if (it.longitude < 0.0) "W" else "E")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns null on any failure. For time-lapse, every shot of a series goes into one folder
     * named from the time the series started (full month name in the default locale). A new name
     * is made only when forced or when none is set.
     */
    fun saveImage(fileType: FileType, forceNewName: Boolean, data: ByteArray): DocumentFile? {
        var savedFile: DocumentFile? = null
        val documentFile: DocumentFile?
        if (fileType === FileType.TIME_LAPSE) {
            if (forceNewName || TextUtils.isEmpty(timeLapseFolderName)) {
                timeLapseFolderName = SimpleDateFormat("dd.MMMM.yyyy_HH-mm-ss", Locale.getDefault()).format(Date())
            }
            documentFile = storageManager.createFile(fileType, timeLapseFolderName, null)
        } else {
            documentFile = storageManager.createFile(fileType, null, null)
        }
        try {
            // A null document throws here; the exception is caught below and the method returns
            // null.
            val descriptor = context.contentResolver.openFileDescriptor(documentFile!!.uri, "rw")!!
            val fileDescriptor = descriptor.fileDescriptor
            val output = FileOutputStream(fileDescriptor)
            // From Android N, the bytes go straight to the document. The output and descriptor
            // must be closed before writeExifMetadata reopens the same document read-write.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                output.write(data)
                output.close()
                descriptor.close()
                writeExifMetadata(documentFile)
            } else {
                // EXIF is written through a temporary file, then copied into the document
                val bufferFile = File(Environment.getExternalStorageDirectory(), "buffer.jpg")
                val bufferOutput = FileOutputStream(bufferFile)
                bufferOutput.write(data)
                bufferOutput.close()
                val orientation = exifOrientation
                try {
                    val exif = ExifWriter(bufferFile.path)
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
                    exif.setAttribute(ExifInterface.TAG_MAKE, "WearCamera")
                    writeLocationExif(exif)
                    exif.save()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val bufferInput = FileInputStream(bufferFile)
                // The buffer holds the JPEG with its EXIF, and its contents are copied into the
                // document's stream before the buffer is deleted.
                storageManager.copyStream(bufferInput, output, 0L)
                bufferFile.delete()
            }
            // Scanning happens only after the bytes are fully written, so the index sees the
            // finished file.
            scanMediaFile(documentFile.uri)
            savedFile = documentFile
        } catch (e: Exception) {
            AppLogger.logException(e)
        }
        return savedFile
    }

    /**
     * Only VIDEO mode uses the video flash setting; every other mode uses the photo one.
     */
    protected val currentFlashMode: FlashMode
        protected get() = if (cameraMode === CameraMode.VIDEO) videoFlashMode else photoFlashMode

    abstract val cameraCount: Int

    abstract val previewFormat: Int

    abstract fun getSensorOrientation(): Int

    abstract fun setPictureSize(size: PictureSize)
    abstract fun setPreviewSize(size: PictureSize)
    abstract fun setVideoQuality(quality: VideoQuality)
    abstract fun changeCameraMode(mode: CameraMode?)
    abstract fun changePhotoFlashMode(flashMode: FlashMode)
    abstract fun changeVideoFlashMode(flashMode: FlashMode)
    abstract fun setZoomLevel(level: Int, updateRequest: Boolean)
    abstract fun startRecording()
    abstract fun restartCamera()
    abstract val isPreviewStarted: Boolean
    abstract fun openCamera()
    abstract fun closeCamera()
    abstract fun takePhoto(fileType: FileType, newSeries: Boolean)
    abstract fun stopVideoRecording(calledByUser: Boolean)
    abstract fun getPictureSizes(cameraType: CameraType): List<PictureSize>
    abstract fun getPreviewSizes(cameraType: CameraType): List<PictureSize>
    abstract fun getVideoQualities(cameraType: CameraType): List<VideoQuality>
    abstract fun getSupportedFlashModes(): List<FlashMode>?
    abstract fun changeCameraType(type: CameraType?)
    /**
     * Maps the same locking rules as currentOrientation to EXIF constants. AUTO_ROTATE with an
     * unmatched value, such as the initial -1, falls through to the landscape rules and gives
     * ORIENTATION_NORMAL. HORIZONTAL with 270 gives ORIENTATION_ROTATE_180.
     */
    val exifOrientation: Int
        get() {
            if (orientationMode == OrientationMode.AUTO_ROTATE) {
                when (deviceRotation % 360) {
                    0 -> return ExifInterface.ORIENTATION_NORMAL
                    90 -> return ExifInterface.ORIENTATION_ROTATE_90
                    180 -> return ExifInterface.ORIENTATION_ROTATE_180
                    270 -> return ExifInterface.ORIENTATION_ROTATE_270
                }
            } else if (orientationMode == OrientationMode.VERTICAL) {
                when (deviceRotation % 360) {
                    180, 270 -> return ExifInterface.ORIENTATION_ROTATE_270
                }
                return ExifInterface.ORIENTATION_ROTATE_90
            }
            when (deviceRotation % 360) {
                180, 270 -> return ExifInterface.ORIENTATION_ROTATE_180
            }
            return ExifInterface.ORIENTATION_NORMAL
        }

    abstract fun applyDeviceRotation(rotation: Int)
    abstract val isFrontFacing: Boolean

    /**
     * Each update replaces lastLocation, which writeLocationExif reads at save time; the second
     * callback does nothing.
     */
    fun startLocationUpdates() {
        if (preferenceManager.isLocationEnabled) {
            locationManager.requestLocationUpdates({ location -> lastLocation = location }, {})
        }
    }

    /**
     * Reads type, size and mode from preferences, not from the fields, so it reflects saved
     * settings even before loadSettings. Width and height are 0 when the preview is not shown on
     * the phone; textureView must already be assigned.
     */
    fun updatePreviewLayout() {
        val cameraType = CameraType.fromId(preferenceManager.cameraType)
        val currentSize = photoSizeHelper.loadSavedSize(cameraType)
        val newMode = PreviewMode.fromId(preferenceManager.previewMode)
        val isPhoneFullscreen = newMode == PreviewMode.PHONE_FULL_SCREEN
        val width = if (newMode.isPreviewOnPhone) currentSize.width else 0
        val height = if (newMode.isPreviewOnPhone) currentSize.height else 0
        textureView.update(width, height, deviceRotation, isPhoneFullscreen)
    }

    /**
     * Sends the legacy scan broadcast, and also scans by path when the URI resolves to a non-empty
     * path; failures are only logged.
     */
    fun scanMediaFile(uri: Uri?) {
        try {
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
            val path = storageManager.getPathFromUri(uri)
            if (path != null && path.isNotEmpty()) {
                MediaScannerConnection.scanFile(context, arrayOf(path), null, MediaScanCallback.instance)
            }
        } catch (e: Exception) {
            AppLogger.logException(e)
        }
    }

    /**
     * The recording check must precede setting CLOSING, or the state would be lost. The recording
     * is stopped as not user-initiated before the recorder is released and the camera closed.
     */
    fun releaseCamera() {
        AppLogger.info("destroyCamera")
        val isRecording = cameraState === CameraState.RECORD_VIDEO
        cameraState = CameraState.CLOSING
        currentState = CurrentState.PREVIEW
        if (isRecording) {
            stopVideoRecording(false)
        }
        val recorder = recorderHolder.recorder
        if (recorder != null) {
            recorder.release()
        }
        recorderHolder.recorder = null
        closeCamera()
    }

    /**
     * Steps only filter out repeated events; the rotation itself is recomputed from the raw angle.
     * Example: back camera, sensor 90, orientation 100 gives step 270 and rotationDegrees 90, then
     * (360 + 90 + 90) % 360 = 180. A front camera would get (360 + 90 - 90) % 360 = 90.
     */
    override fun onOrientationChanged(orientation: Int) {
        val newRotation = when (orientation) {
            in 45..134 -> 270
            in 135..224 -> 180
            in 225..315 -> 90
            else -> 0
        }
        if (newRotation != lastRotationStep) {
            lastRotationStep = newRotation
            // Integer division rounds to the nearest multiple of 90, e.g. 140 gives 185 / 90 = 2,
            // so 180; 350 gives 360, which the modulo below folds back.
            val rotationDegrees = (orientation + 45) / 90 * 90
            var rotation = if (isFrontFacing) -rotationDegrees else rotationDegrees
            // Adding 360 keeps the sum non-negative when the front-camera angle is subtracted.
            rotation = (360 + getSensorOrientation() + rotation) % 360
            if (rotation != deviceRotation) {
                deviceRotation = rotation
                textureView.setDeviceRotation(deviceRotation)
                AppLogger.info("Send orientation: $deviceRotation")
                cameraListener.onDeviceRotation(deviceRotation)
                // Before preview starts, the rotation is only remembered; the subclass is told
                // only once preview is running.
                if (isPreviewStarted) {
                    applyDeviceRotation(deviceRotation)
                }
            }
        }
    }

    /**
     * The subclass opens the camera onto the surface stored here; size changes only refresh the
     * reference.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        surfaceTexture = surface
        openCamera()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        surfaceTexture = surface
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself after this call.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        cameraListener.onSurfaceDestroyed()
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    @Throws(FileNotFoundException::class)
    protected fun openVideoFileDescriptor(): FileDescriptor {
        videoFile = storageManager.createFile(FileType.VIDEO, null, null)
        if (videoFile == null) {
            throw FileNotFoundException()
        }
        return context.contentResolver.openFileDescriptor(videoFile!!.uri, "w")?.fileDescriptor
                ?: throw FileNotFoundException()
    }

    companion object {
        const val ZERO_STEP = 0
    }

    /**
     * Runs after all the property initializers above it, and startLocationUpdates must come last,
     * because it needs preferenceManager and locationManager already assigned.
     */
    init {
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val component = App.appComponent
        preferenceManager = component.preferenceManager()
        storageManager = component.storageManager()
        locationManager = component.lensManager()
        wearManager = component.wearManager()
        photoSizeHelper = component.photoSizeHelper()
        videoQualityHelper = component.videoQualityHelper()
        muteSoundHelper = component.muteSoundHelper()
        startLocationUpdates()
    }
}

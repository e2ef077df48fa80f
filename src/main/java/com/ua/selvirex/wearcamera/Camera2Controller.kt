/*
 * Drives a Camera2 device: it opens the camera facing the chosen way, builds a session whose
 * preview frames go to a phone texture or a YUV reader, and takes stills and video through that
 * device. openCamera takes a one-permit lock that the device state callback gives back, and
 * closeCamera takes the same lock, so it waits out an open in progress. A photo is taken in two
 * stages: takePhoto sends an autofocus trigger, captureCallback later reaches onCaptureReady, and
 * takePicture's JPEG arrives in handleJpegImage to be saved. Most setting changes reopen the
 * camera, while flash and zoom only resubmit the repeating request.
 */
package com.ua.selvirex.wearcamera

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.media.MediaActionSound
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.util.Pair
import android.util.Size
import android.view.Surface
import com.ua.selvirex.wearcamera.camera.CameraWrapper
import com.ua.selvirex.wearcamera.enums.Camera2State
import com.ua.selvirex.wearcamera.enums.CameraError
import com.ua.selvirex.wearcamera.enums.CameraMode
import com.ua.selvirex.wearcamera.enums.CameraType
import com.ua.selvirex.wearcamera.enums.FileType
import com.ua.selvirex.wearcamera.enums.FlashMode
import com.ua.selvirex.wearcamera.enums.SoundMode
import com.ua.selvirex.wearcamera.enums.VideoQuality
import com.ua.selvirex.wearcamera.models.PictureSize
import java.io.FileNotFoundException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

internal class Camera2Controller(context: Context) : CameraWrapper(context) {

    var cameraDevice: CameraDevice? = null
    private var characteristics: CameraCharacteristics? = null
    /**
     * Builder for the repeating request. Outside video it is the TEMPLATE_PREVIEW builder, but
     * startVideoRecording swaps in its TEMPLATE_RECORD builder, so the flash, zoom and focus
     * helpers then change the recording request.
     */
    var previewRequestBuilder: CaptureRequest.Builder? = null
    /**
     * Built only when not in video mode; takePicture captures from it and setZoomLevel copies the
     * crop region onto it.
     */
    private var stillRequestBuilder: CaptureRequest.Builder? = null
    var captureSession: CameraCaptureSession? = null
    private var jpegReader: ImageReader? = null
    private var yuvReader: ImageReader? = null
    private var backgroundThread: HandlerThread? = null
    /**
     * The camera device, the preview session and both readers deliver their callbacks on this
     * handler; openCamera creates a new one each time and closeCamera clears it.
     */
    var backgroundHandler: Handler? = null
    /**
     * One permit, held from the start of openCamera until a device state callback releases it, so
     * closeCamera cannot tear down the camera halfway through an open.
     */
    private val cameraOpenLock = Semaphore(1)

    /**
     * True as soon as the device has opened, before any capture session exists.
     */
    override val isPreviewStarted: Boolean
        get() = cameraDevice != null

    /**
     * False while no camera characteristics are loaded.
     */
    override val isFrontFacing: Boolean
        get() = characteristics?.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT

    override val cameraCount: Int
        get() {
            // Falls back to 1 when the camera service cannot be reached.
            return try {
                cameraManager.cameraIdList.size
            } catch (error: CameraAccessException) {
                error.printStackTrace()
                AppLogger.logException(error)
                1
            }
        }

    override val previewFormat: Int
        get() = ImageFormat.YUV_420_888

    override fun applyDeviceRotation(rotation: Int) {
    }

    @SuppressLint("MissingPermission")
    override fun openCamera() {
        var lockHeld = false
        try {
            // Waits at most 2.5 s for an earlier open or close to finish; a timeout is caught
            // below and reported as CAN_NOT_CONNECT.
            if (!cameraOpenLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
            lockHeld = true
            cameraState = CameraState.IDLE
            // A new background thread for each open; closeCamera quits it.
            backgroundThread = HandlerThread("WearCameraBackground").also { it.start() }
            backgroundHandler = Handler(backgroundThread?.looper!!)
            // If no camera faces the requested way, first is null, nothing is opened and nothing
            // is reported here beyond what findCameraByType reports itself.
            val camera = findCameraByType(CameraType.fromId(preferenceManager.cameraType))
            camera.first?.let {
                characteristics = camera.second
                if (canDetectOrientation()) {
                    enable()
                } else {
                    disable()
                }
                // From here the permit belongs to deviceStateCallback, and each of onOpened,
                // onDisconnected and onError releases it.
                cameraManager.openCamera(it, deviceStateCallback, backgroundHandler)
                lockHeld = false
            }
        } catch (error: Exception) {
            AppLogger.logException(error)
            reportError(CameraError.CAN_NOT_CONNECT)
        }
        // No device callback comes to release the lock when nothing was opened.
        if (lockHeld) {
            cameraOpenLock.release()
        }
    }

    override fun restartCamera() {
        releaseCamera()
        openCamera()
    }

    /**
     * Photo flash is written into both the preview and still builders. Builder edits do not reach
     * the running camera until updateRepeatingRequest submits a new repeating request.
     */
    override fun changePhotoFlashMode(flashMode: FlashMode) {
        applyFlashToPreviewRequest(flashMode)
        applyFlashToStillRequest(flashMode)
        updateRepeatingRequest()
    }

    /**
     * The size argument is not read here; the reopen rebuilds the readers and the session, and
     * onOpened reloads settings through loadSettings.
     */
    override fun setPictureSize(size: PictureSize) {
        releaseCamera()
        openCamera()
    }

    /**
     * Only the preview builder changes, which during a recording is the TEMPLATE_RECORD builder.
     */
    override fun changeVideoFlashMode(flashMode: FlashMode) {
        applyFlashToPreviewRequest(flashMode)
        updateRepeatingRequest()
    }

    override fun closeCamera() {
        try {
            // Blocks without a timeout until the device callback of any pending open has released
            // the permit.
            cameraOpenLock.acquire()
            // The session is closed before the device it belongs to, and the readers after both.
            captureSession?.close()
            captureSession = null
            cameraDevice?.close()
            cameraDevice = null
            yuvReader?.close()
            yuvReader = null
            jpegReader?.close()
            jpegReader = null
        } catch (error: Exception) {
            error.printStackTrace()
        } finally {
            cameraOpenLock.release()
        }
        try {
            // quitSafely lets callbacks already queued run first; join then waits up to 1 s for
            // the thread to end.
            backgroundThread?.quitSafely()
            backgroundThread?.join(1000)
            backgroundThread = null
            backgroundHandler = null
        } catch (error: Exception) {
            AppLogger.logException(error)
        }
    }

    override fun startRecording() {
        // With sound on, recording starts 500 ms after the start tone. The no-argument Handler
        // binds to the calling thread's looper, so the caller must have one.
        if (soundMode != SoundMode.OFF) {
            MediaActionSound().play(MediaActionSound.START_VIDEO_RECORDING)
            Handler().postDelayed({ startVideoRecording() }, 500)
        } else {
            startVideoRecording()
        }
    }

    override fun stopVideoRecording(restartPreview: Boolean) {
        // The recorder is stopped and released before the file is scanned, and the preview session
        // is rebuilt only after that. createPreviewSession returns at once if cameraState is still
        // START_PREVIEW.
        stopVideoRecording()
        if (soundMode != SoundMode.OFF) {
            MediaActionSound().play(MediaActionSound.STOP_VIDEO_RECORDING)
        }
        videoFile?.let {
            scanMediaFile(it.uri)
        }
        if (restartPreview) {
            createPreviewSession()
        }
    }

    override fun takePhoto(
        fileType: FileType,
        newSeries: Boolean
    ) {
        // A request made while the callback is past STATE_PREVIEW is dropped, so only one photo is
        // in progress at a time. fileType and newSeries are kept on the callback for
        // handleJpegImage to read when the JPEG arrives.
        if (captureCallback.state == Camera2State.STATE_PREVIEW) {
            captureCallback.fileType = fileType
            captureCallback.newSeries = newSeries
            val session = captureSession ?: return
            val builder = previewRequestBuilder ?: return
            try {
                // A single capture carrying the autofocus trigger; its results go to
                // captureCallback, which is now in STATE_LOCKING.
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)
                captureCallback.state = Camera2State.STATE_LOCKING
                session.capture(builder.build(), captureCallback, backgroundHandler)
            } catch (error: CameraAccessException) {
                error.printStackTrace()
                AppLogger.logException(error)
                reportErrorWithCode(CameraError.CAPTURE_ERROR, error.reason)
            }
        }
    }

    override fun changeCameraType(cameraType: CameraType?) {
        releaseCamera()
        openCamera()
    }

    override fun changeCameraMode(cameraMode: CameraMode?) {
        releaseCamera()
        openCamera()
    }

    override fun setZoomLevel(
        zoomLevel: Int,
        updateRequest: Boolean
    ) {
        val chars = characteristics ?: return
        val maxZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
        // Without characteristics or digital zoom support, the crop region is left unchanged.
        if (maxZoom == null || maxZoom < 1.0f) {
            return
        }
        val builder = previewRequestBuilder ?: return
        val maxDigitalZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
        val sensorSize = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        if (maxDigitalZoom != null && sensorSize != null) {
            // zoomLevel is a percent of the maximum digital zoom, and anything outside 1..100
            // means no zoom. For example, max zoom 4 and zoomLevel 50 give 2x and a cropFactor of
            // 0.5; a 4000x3000 array then gives minW 2000, minH 1500 and the centred rect (1000,
            // 750, 3000, 2250). With zoomLevel 10 the 0.4x result is raised to 1x, so the crop is
            // the full array.
            val floatZoomLevel = if (zoomLevel in 1..100) (maxDigitalZoom * zoomLevel) / 100 else 1f
            val cropFactor = 1f / floatZoomLevel.coerceAtLeast(1f)
            val minW = sensorSize.width() - (sensorSize.width() * cropFactor).roundToInt()
            val minH = sensorSize.height() - (sensorSize.height() * cropFactor).roundToInt()
            val zoomRect = Rect(minW / 2, minH / 2, sensorSize.width() - minW / 2, sensorSize.height() - minH / 2)
            builder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect)
            stillRequestBuilder?.set(CaptureRequest.SCALER_CROP_REGION, zoomRect)
            // Callers that are building a new session pass false; createPreviewSession submits the
            // request itself in onConfigured.
            if (updateRequest) {
                updateRepeatingRequest()
            }
        }
    }

    override fun setPreviewSize(previewSize: PictureSize) {
        releaseCamera()
        openCamera()
    }

    override fun setVideoQuality(videoQuality: VideoQuality) {
        AppLogger.debug("changeVideoQuality: ${videoQuality.qualityName}")
        releaseCamera()
        openCamera()
    }

    /**
     * Lists the JPEG output sizes of the camera with the given facing, which need not be the open
     * one. The list is empty when there is no such camera or no stream map.
     */
    override fun getPictureSizes(cameraType: CameraType): List<PictureSize> {
        var cameraSizes: List<PictureSize> = ArrayList()
        findCameraByType(cameraType).second?.let { chars ->
            val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            if (map != null) {
                val sizes = map.getOutputSizes(ImageFormat.JPEG)
                cameraSizes = sizes.toPictureSizes()
            }
        }
        return cameraSizes
    }

    /**
     * Same as getPictureSizes but for YUV_420_888, the format the preview reader uses.
     */
    override fun getPreviewSizes(cameraType: CameraType): List<PictureSize> {
        var cameraSizes: List<PictureSize> = ArrayList()
        findCameraByType(cameraType).second?.let { chars ->
            val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            if (map != null) {
                val sizes = map.getOutputSizes(ImageFormat.YUV_420_888)
                cameraSizes = sizes.toPictureSizes()
            }
        }
        return cameraSizes
    }

    /**
     * Keeps, in the order of VideoQuality.forCameraType, each quality whose width and height
     * exactly match a MediaRecorder output size, and the inner break adds each one at most once.
     * If the map gives no sizes, the listed qualities are returned unfiltered. For example, a
     * 1920x1080 quality stays only if 1920x1080 is among the sizes; 1080x1920 does not match it.
     */
    override fun getVideoQualities(cameraType: CameraType): List<VideoQuality> {
        var videoQualities: List<VideoQuality> = ArrayList()
        findCameraByType(cameraType).second?.let { chars ->
            val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            if (map != null) {
                val sizes = map.getOutputSizes(MediaRecorder::class.java)
                val supportedQualities = VideoQuality.forCameraType(cameraType)
                if (sizes.isNullOrEmpty()) {
                    videoQualities = supportedQualities
                } else {
                    val qualities = ArrayList<VideoQuality>()
                    for (videoQuality in supportedQualities) {
                        for (cameraSize in sizes) {
                            if (cameraSize.width == videoQuality.width && cameraSize.height == videoQuality.height) {
                                qualities.add(videoQuality)
                                break
                            }
                        }
                    }
                    videoQualities = qualities
                }
            }
        }
        return videoQualities
    }

    override fun getSensorOrientation(): Int {
        // Returns 0 before any camera has been opened.
        return characteristics?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
    }

    /**
     * Maps each available AE mode to the FlashMode whose camera2Name equals it and skips modes
     * with no match. Returns null when no characteristics are loaded or the key is absent.
     */
    override fun getSupportedFlashModes(): List<FlashMode>? {
        return characteristics?.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)?.let { modes ->
            val availableFlashModes = ArrayList<FlashMode>()
            for (aeMode in modes) {
                FlashMode.values().firstOrNull { it.camera2Name == aeMode }?.let { flashMode ->
                    availableFlashModes.add(flashMode)
                }
            }
            ArrayList(availableFlashModes.sortedWith(FlashModeComparator()))
        }
    }

    /**
     * Each callback releases the open permit first, because openCamera hands the permit over once
     * cameraManager.openCamera has been called.
     */
    private val deviceStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(device: CameraDevice) {
            cameraOpenLock.release()
            AppLogger.debug("onOpened")
            cameraDevice = device
            // loadSettings runs before currentPreviewPictureSize and currentPictureSize are read.
            // Both readers are built before createPreviewSession, which takes their surfaces with
            // !!. Each reader holds at most two images at a time.
            loadSettings()
            val previewSize = currentPreviewPictureSize
            yuvReader = ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2)
                .also { imageReader ->
                    imageReader.setOnImageAvailableListener(yuvImageListener, backgroundHandler)
                }
            jpegReader = ImageReader.newInstance(currentPictureSize.width, currentPictureSize.height, ImageFormat.JPEG, 2)
                .also { imageReader ->
                    imageReader.setOnImageAvailableListener(jpegImageListener, backgroundHandler)
                }
            createPreviewSession()
            // onCameraStarted fires only when isSurfaceReady is set, and clearing the flag first
            // keeps a later reopen from firing it again until the flag is set anew.
            if (isSurfaceReady) {
                isSurfaceReady = false
                cameraListener.onCameraStarted()
            }
        }

        override fun onDisconnected(device: CameraDevice) {
            cameraOpenLock.release()
            AppLogger.error("onDisconnected")
            cameraDevice = device
            releaseCamera()
            reportError(CameraError.CAMERA_DISCONNECTED)
        }

        override fun onError(
            device: CameraDevice,
            error: Int
        ) {
            cameraOpenLock.release()
            AppLogger.error("onError")
            cameraDevice = device
            releaseCamera()
            // Camera in use and device failure map to CAN_NOT_CONNECT, and a camera disabled by
            // policy maps to CAMERA_SLEEPING. The other codes, such as too many cameras in use or
            // a service error, are passed on with their numeric code.
            when (error) {
                CameraDevice.StateCallback.ERROR_CAMERA_IN_USE, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> {
                    reportError(CameraError.CAN_NOT_CONNECT)
                }
                CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> {
                    reportError(CameraError.CAMERA_SLEEPING)
                }
                else -> {
                    reportErrorWithCode(CameraError.CAMERA_ERROR, error)
                }
            }
        }
    }

    private fun createPreviewSession() {
        // Stops a second session from being built while one is still being configured; cameraState
        // moves on to PREVIEW only in onConfigured.
        if (cameraState == CameraState.START_PREVIEW) {
            return
        }
        cameraState = CameraState.START_PREVIEW
        try {
            captureSession?.close()
            captureSession = null
            val surfaces = ArrayList<Surface>()
            // Frames go either to the phone's texture or to the YUV reader, never to both.
            val previewSurface = if (previewMode.isPreviewOnPhone) {
                createPreviewSurface()
            } else {
                yuvReader!!.surface
            }
            val jpegSurface = jpegReader!!.surface
            cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                .also { builder ->
                    previewRequestBuilder = builder
                    builder.addTarget(previewSurface)
                    builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
                    // Video mode gets no still builder and no JPEG surface in the session.
                    if (cameraMode != CameraMode.VIDEO) {
                        cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
                            .also { stillBuilder ->
                                stillRequestBuilder = stillBuilder
                                stillBuilder.addTarget(jpegSurface)
                                stillBuilder.set(
                                    CaptureRequest.CONTROL_MODE,
                                    CameraMetadata.CONTROL_MODE_AUTO
                                )
                            }
                    }
                    // Flash, zoom and focus are applied to the fresh builders, so these settings
                    // are carried into each rebuilt session.
                    applyFlashForMode()
                    setZoomLevel(zoomPercent, false)
                    applyAutoFocusMode()
                }
            surfaces.add(previewSurface)
            if (cameraMode != CameraMode.VIDEO) {
                surfaces.add(jpegSurface)
            }
            // A null handler makes the session callbacks run on the calling thread's looper.
            cameraDevice?.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(cameraSession: CameraCaptureSession) {
                    // The device may have closed while the session was being configured; in that
                    // case the session is not used and CAMERA_DISCONNECTED is reported.
                    if (isPreviewStarted && previewRequestBuilder != null && backgroundHandler != null) {
                        captureSession = cameraSession
                        startRepeatingRequest(this@Camera2Controller)
                        cameraState = CameraState.PREVIEW
                    } else {
                        reportError(CameraError.CAMERA_DISCONNECTED)
                    }
                }

                override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                    reportError(CameraError.CAMERA_CONFIGURATION_ERROR)
                }
            }, null)
        } catch (error: Exception) {
            AppLogger.logException(error)
            reportErrorWithMessage(CameraError.SETUP_CAMERA_ERROR, error.message)
        }
    }

    /**
     * Returns the first camera id, in cameraIdList order, whose LENS_FACING equals the type's
     * camera2Facing. Both halves are null when none matches or the camera service fails, and a
     * failure also reports CAN_NOT_CONNECT.
     */
    private fun findCameraByType(cameraType: CameraType): Pair<String?, CameraCharacteristics?> {
        try {
            for (cameraId in cameraManager.cameraIdList) {
                val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
                val lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)
                if (lensFacing != null && lensFacing == cameraType.camera2Facing) {
                    return Pair<String?, CameraCharacteristics?>(cameraId, cameraCharacteristics)
                }
            }
        } catch (error: Exception) {
            AppLogger.logException(error)
            reportError(CameraError.CAN_NOT_CONNECT)
        }
        return Pair<String?, CameraCharacteristics?>(null, null)
    }

    /**
     * Replaces the preview session with one whose request targets both the preview surface and the
     * recorder surface. The recorder must be set up before its surface is read. A missing output
     * file reports FILE_NOT_FOUND_ERROR; any other failure stops and releases the recorder before
     * START_RECORD_ERROR is reported.
     */
    private fun startVideoRecording() {
        try {
            captureSession?.close()
            captureSession = null
            val previewSurface = if (previewMode.isPreviewOnPhone) {
                createPreviewSurface()
            } else {
                yuvReader!!.surface
            }
            val builder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            previewRequestBuilder = builder
            builder.addTarget(previewSurface)
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
            recorderHolder.reset()
            recorderHolder.setUpMediaRecorder(
                cameraDevice!!.id,
                currentVideoQuality,
                currentOrientation,
                openVideoFileDescriptor()
            )
            val recorderSurface = recorderHolder.recorder?.surface
            builder.addTarget(recorderSurface!!)
            applyFlashForMode()
            setZoomLevel(zoomPercent, false)
            applyAutoFocusMode()
            val surfaces = ArrayList<Surface>()
            surfaces.add(previewSurface)
            surfaces.add(recorderSurface)
            // Session callbacks go to CaptureSessionCallback, not to the anonymous callback that
            // createPreviewSession uses.
            cameraDevice?.createCaptureSession(surfaces, CaptureSessionCallback(this), null)
        } catch (error: FileNotFoundException) {
            error.printStackTrace()
            AppLogger.logException(error)
            reportError(CameraError.FILE_NOT_FOUND_ERROR)
        } catch (error: Exception) {
            error.printStackTrace()
            AppLogger.logException(error)
            stopVideoRecording()
            reportErrorWithMessage(CameraError.START_RECORD_ERROR, error.message)
        }
    }

    private fun stopVideoRecording() {
        try {
            // If stop throws, its error is only printed, and release runs either way.
            recorderHolder.recorder?.stop()
        } catch (error: Exception) {
            error.printStackTrace()
        } finally {
            recorderHolder.release()
        }
    }

    private fun Array<Size>.toPictureSizes(): List<PictureSize> {
        val pictureSizes = ArrayList<PictureSize>()
        for (size in this) {
            pictureSizes.add(PictureSize(size.width, size.height))
        }
        return pictureSizes
    }

    private fun createPreviewSurface(): Surface {
        val pictureSize = currentPictureSize
        val texture = textureView.surfaceTexture
        // Width and height are passed swapped, so a 1920x1080 picture size gives a 1080x1920
        // buffer. The buffer follows the picture size, not the preview size.
        texture?.setDefaultBufferSize(pictureSize.height, pictureSize.width)
        return Surface(texture)
    }

    private fun applyFlashForMode() {
        // Video mode applies only videoFlashMode, to the recording builder; photo mode writes
        // photoFlashMode into both builders.
        if (cameraMode == CameraMode.VIDEO) {
            applyFlashToPreviewRequest(videoFlashMode)
        } else {
            applyFlashToPreviewRequest(photoFlashMode)
            applyFlashToStillRequest(photoFlashMode)
        }
    }

    private fun applyFlashToPreviewRequest(flashMode: FlashMode) {
        previewRequestBuilder?.let { builder ->
            if (hasFlash()) {
                // FLASH_MODE takes effect only while the AE mode is ON or OFF, so torch pairs AE
                // ON with FLASH_MODE_TORCH, while the flash modes leave the flash to auto-exposure
                // and set FLASH_MODE OFF. Nothing is set when the camera has no flash unit.
                when (flashMode) {
                    FlashMode.OFF -> {
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
                        builder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_OFF)
                    }
                    FlashMode.ON -> {
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH)
                        builder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_OFF)
                    }
                    FlashMode.TORCH -> {
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
                        builder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_TORCH)
                    }
                    FlashMode.AUTO -> {
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH)
                        builder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_OFF)
                    }
                    FlashMode.RED_EYE -> {
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE)
                        builder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_OFF)
                    }
                    else -> {
                    }
                }
            }
        }
    }

    private fun applyFlashToStillRequest(flashMode: FlashMode) {
        stillRequestBuilder?.let { builder ->
            if (hasFlash()) {
                // Unlike the preview version, the ON, AUTO and RED_EYE branches leave FLASH_MODE
                // as it was, and the camera ignores that field under those AE modes.
                when (flashMode) {
                    FlashMode.OFF -> {
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
                        builder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_OFF)
                    }
                    FlashMode.ON -> {
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH)
                    }
                    FlashMode.TORCH -> {
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
                        builder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_TORCH)
                    }
                    FlashMode.AUTO -> {
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH)
                    }
                    FlashMode.RED_EYE -> {
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE)
                    }
                    else -> {
                    }
                }
            }
        }
    }

    private fun updateRepeatingRequest() {
        // Does nothing if the session, builder or handler is missing.
        val session = captureSession ?: return
        val builder = previewRequestBuilder ?: return
        val handler = backgroundHandler ?: return
        try {
            if (isPreviewStarted) {
                session.setRepeatingRequest(builder.build(), captureCallback, handler)
            }
        } catch (error: CameraAccessException) {
            error.printStackTrace()
            AppLogger.logException(error)
            reportErrorWithCode(CameraError.START_PREVIEW_ERROR, error.reason)
        } catch (error: Exception) {
            error.printStackTrace()
            AppLogger.logException(error)
            releaseCamera()
            openCamera()
        }
    }

    private fun applyAutoFocusMode() {
        val chars = characteristics ?: return
        val builder = previewRequestBuilder ?: return
        val availableAFModes = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) ?: return
        if (availableAFModes.isNotEmpty()) {
            // Picks a focus mode from those the camera lists. OFF is used when it is the only
            // mode, CONTINUOUS_VIDEO is used in video mode when available, and otherwise
            // CONTINUOUS_PICTURE is used when available, also in video mode. With modes [AUTO,
            // MACRO] nothing is set, so the template's default stays.
            val modeToApply = when {
                availableAFModes.size == 1 && availableAFModes[0] == CameraMetadata.CONTROL_AF_MODE_OFF -> {
                    CameraMetadata.CONTROL_AF_MODE_OFF
                }
                cameraMode == CameraMode.VIDEO && availableAFModes.contains(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO) -> {
                    CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                }
                availableAFModes.contains(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) -> {
                    CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                }
                else -> {
                    null
                }
            }
            modeToApply?.let { mode ->
                builder.set(CaptureRequest.CONTROL_AF_MODE, mode)
            }
        }
    }

    private fun hasFlash(): Boolean {
        // False before a camera is opened or when the key is absent.
        return characteristics?.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
    }

    /**
     * One instance serves both the repeating preview request and the autofocus trigger capture,
     * and it carries fileType and newSeries until the JPEG is saved.
     */
    val captureCallback = ControllerCaptureCallback()

    /** The focus and exposure state machine of this controller, which it reaches through [controller]. */
    inner class ControllerCaptureCallback : CameraCaptureCallback() {
        val controller: Camera2Controller
            get() = this@Camera2Controller

        override fun onCaptureReady() {
            try {
                // Copies the preview's focus mode onto the still request, halts the repeating
                // request and drops captures in flight. It then runs takePicture 100 ms later on a
                // Handler bound to the looper of the thread running this callback. A missing
                // session or builder skips the photo without a report.
                if (isPreviewStarted && captureSession != null && stillRequestBuilder != null && previewRequestBuilder != null) {
                    val previewAfMode = previewRequestBuilder!!.get(CaptureRequest.CONTROL_AF_MODE)
                    previewAfMode?.let {
                        stillRequestBuilder?.set(CaptureRequest.CONTROL_AF_MODE, it)
                    }
                    captureSession!!.stopRepeating()
                    captureSession!!.abortCaptures()
                    Handler().postDelayed({ takePicture() }, 100)
                }
            } catch (error: CameraAccessException) {
                error.printStackTrace()
                AppLogger.logException(error)
                reportErrorWithCode(CameraError.CAPTURE_ERROR, error.reason)
            }
        }
    }

    private val yuvImageListener = ImageReader.OnImageAvailableListener { imageReader ->
        handleYuvImage(imageReader)
    }

    /** Passes the newest preview frame on to the listener, then frees it; older frames are dropped. */
    private fun handleYuvImage(imageReader: ImageReader) {
        // acquireLatestImage returns null when no new frame is queued.
        val image = imageReader.acquireLatestImage() ?: return
        try {
            cameraListener.onPreviewFrame(image, null)
        } finally {
            image.close()
        }
    }

    private val jpegImageListener = ImageReader.OnImageAvailableListener { imageReader ->
        handleJpegImage(imageReader)
    }

    /** The still capture, once focus and exposure are settled; its JPEG reaches handleJpegImage. */
    private fun takePicture() {
        val session = captureSession ?: return
        val builder = stillRequestBuilder ?: return
        try {
            // Results of the still capture go to a separate PreviewCaptureCallback rather than to
            // captureCallback.
            session.capture(builder.build(), PreviewCaptureCallback(this), backgroundHandler)
        } catch (error: CameraAccessException) {
            AppLogger.logException(error)
            reportErrorWithCode(CameraError.CAPTURE_ERROR, error.reason)
        }
    }

    /** Saves the JPEG of a still capture and reports the saved file to the listener. */
    private fun handleJpegImage(imageReader: ImageReader) {
        // acquireNextImage takes JPEGs in arrival order. For the JPEG format, plane 0 holds the
        // whole compressed file, which is copied out before the image is closed. No result is sent
        // when saveImage returns null.
        val image = imageReader.acquireNextImage() ?: return
        try {
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            saveImage(captureCallback.fileType, captureCallback.newSeries, bytes)?.let { file ->
                cameraListener.onResult(file)
            }
        } finally {
            image.close()
        }
    }

    fun onCaptureFinished() {
        AppLogger.debug("Still capture completed")
    }

    /** Puts flash, zoom and focus mode back on the preview request after a still capture. */
    fun restorePreviewRequest() {
        applyFlashForMode()
        setZoomLevel(zoomPercent, false)
        applyAutoFocusMode()
    }

    companion object {
        const val DEFAULT_FLAGS = 0

        /**
         * Takes the controller explicitly. A missing session or builder throws from !! and is
         * reported as START_PREVIEW_ERROR with its message, and an access failure is reported with
         * its reason code.
         */
        fun startRepeatingRequest(controller: Camera2Controller) {
            try {
                controller.captureSession!!.setRepeatingRequest(
                    controller.previewRequestBuilder!!.build(),
                    controller.captureCallback,
                    controller.backgroundHandler
                )
            } catch (error: CameraAccessException) {
                error.printStackTrace()
                AppLogger.logException(error)
                controller.reportErrorWithCode(CameraError.START_PREVIEW_ERROR, error.reason)
            } catch (error: Exception) {
                AppLogger.logException(error)
                controller.reportErrorWithMessage(CameraError.START_PREVIEW_ERROR, error.message)
            }
        }
    }
}

/*
 * Drives the device camera through the android.hardware.Camera API behind the CameraWrapper
 * interface. openCamera opens the device, prepares the recorder, loads settings and calls
 * configurePreview, which applies format, sizes, flash, zoom and focus, attaches the surface
 * texture and starts the preview. Camera-type, picture-size and restart requests release the
 * camera and reopen it. The camera field is the shared handle: null means closed, and
 * isPreviewStarted only tests it. Recording unlocks the camera for MediaRecorder, and
 * stopVideoRecording locks it back.
 */
package com.ua.selvirex.wearcamera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.ua.selvirex.wearcamera.camera.CameraWrapper
import com.ua.selvirex.wearcamera.enums.CameraError
import com.ua.selvirex.wearcamera.enums.CameraMode
import com.ua.selvirex.wearcamera.enums.CameraType
import com.ua.selvirex.wearcamera.enums.FileType
import com.ua.selvirex.wearcamera.enums.FlashMode
import com.ua.selvirex.wearcamera.enums.SoundMode
import com.ua.selvirex.wearcamera.enums.VideoQuality
import com.ua.selvirex.wearcamera.models.PictureSize
import java.io.FileNotFoundException

class LegacyCameraWrapper(context: Context) : CameraWrapper(context), Camera.ErrorCallback,
  Camera.PreviewCallback {
  private var camera: Camera? = null
  /**
   * Filled by configurePreview; isFrontFacing and getSensorOrientation throw
   * UninitializedPropertyAccessException if read before its first call.
   */
  private lateinit var currentCameraInfo: Camera.CameraInfo
  @Volatile
  var captureReady = false

  override val cameraCount: Int
    get() = Camera.getNumberOfCameras()

  override val isFrontFacing: Boolean
    get() = currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT

  /**
   * True whenever a Camera handle is held, even if startPreview failed.
   */
  override val isPreviewStarted: Boolean
    get() = camera != null

  override fun getSensorOrientation(): Int =
    currentCameraInfo.orientation

  override fun applyDeviceRotation(rotation: Int) {
  }

  /**
   * Picks the continuous autofocus that matches the current mode when the device lists it.
   * Otherwise, or if the list is null, the existing focus mode stays.
   */
  private fun applyFocusMode(parameters: Camera.Parameters) {
    val supportedFocusModes = parameters.supportedFocusModes
    if (supportedFocusModes != null) {
      if (cameraMode == CameraMode.PHOTO && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
      } else if (cameraMode == CameraMode.VIDEO && supportedFocusModes.contains(
          Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
        )
      ) {
        parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
      }
    }
  }

  override fun closeCamera() {
    AppLogger.info("DestroyCamera")
    captureReady = false
    try {
      // The preview callback is cleared before stopping and releasing, so frames stop being
      // delivered before the device is torn down.
      camera?.let {
        it.setPreviewCallback(null)
        it.stopPreview()
        it.release()
      }
      camera = null
    } catch (th: Exception) {
      AppLogger.logException(th)
    }
  }

  private fun configurePreview() {
    currentCameraInfo = Camera.CameraInfo()
    Camera.getCameraInfo(cameraType.id, currentCameraInfo)
    camera?.let { cam ->
      if (canDetectOrientation()) enable() else disable()
      val parameters = cam.parameters
      parameters.previewFormat = ImageFormat.NV21
      parameters.setPictureSize(currentPictureSize.width, currentPictureSize.height)
      parameters.setPreviewSize(currentPreviewPictureSize.width, currentPreviewPictureSize.height)
      // A null flash mode means the device reports no flash, so the stored mode is applied only
      // when present and listed as supported.
      if (parameters.flashMode != null &&
        parameters.supportedFlashModes.contains(currentFlashMode.camera1Name)
      ) {
        parameters.flashMode = currentFlashMode.camera1Name
      }
      if (parameters.isZoomSupported) {
        // Zoom is stored as a percent and scaled with integer math: maxZoom 60 at 50 percent gives
        // index 30.
        parameters.zoom = parameters.maxZoom * zoomPercent / 100
      }
      applyFocusMode(parameters)
      cam.parameters = parameters

      // The texture and callback are set before startPreview, which needs its target in place when
      // it starts. Both checks only test that camera is non-null.
      if (isPreviewStarted) {
        try {
          camera?.setPreviewTexture(surfaceTexture)
          camera?.setPreviewCallback(this)
        } catch (th: Exception) {
          th.printStackTrace()
        }
      }
      if (isPreviewStarted) {
        try {
          camera?.startPreview()
          cameraState = CameraWrapper.CameraState.PREVIEW
        } catch (th: Exception) {
          AppLogger.logException(th)
          // A failed start is reported, but the orientation setup below still runs.
          reportErrorWithMessage(CameraError.START_PREVIEW_ERROR, th.message)
        }
      }
      val rotationDegree = when (windowManager.defaultDisplay.rotation) {
        Surface.ROTATION_0 -> 0
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
      }
      // Front previews are mirrored, so their angle is negated. A front sensor at 270 on a display
      // rotated 90 gives (360 - 360 % 360) % 360 = 0; a back sensor at 90 with the display at 0
      // gives 90.
      val rotation = if (isFrontFacing) {
        val i = currentCameraInfo.orientation + rotationDegree
        (360 - i % 360) % 360
      } else {
        (currentCameraInfo.orientation - rotationDegree + 360) % 360
      }
      camera?.setDisplayOrientation(rotation)
      val orientation = if (this.isFrontFacing) {
        (currentCameraInfo.orientation + 360 + rotationDegree) % 360
      } else {
        (currentCameraInfo.orientation + 360 - rotationDegree) % 360
      }
      // The rotation is set on a fresh parameters copy that is not applied back to the camera
      camera?.parameters?.setRotation(orientation)
    }
  }

  /**
   * Opens a second handle just to read the list, so Camera.open must succeed for that id, which
   * fails while the device is held. A null list becomes empty.
   */
  override fun getPictureSizes(cameraType: CameraType): List<PictureSize> {
    val camera = Camera.open(cameraType.id)
    val cameraList = camera.parameters.supportedPictureSizes
    val result = cameraList?.map { PictureSize(it.width, it.height) }.orEmpty()
    camera.release()
    return result
  }

  override fun getPreviewSizes(cameraType: CameraType): List<PictureSize> {
    val camera = Camera.open(cameraType.id)
    val cameraList = camera.parameters.supportedPreviewSizes
    val result = cameraList?.map { PictureSize(it.width, it.height) }.orEmpty()
    camera.release()
    return result
  }

  /**
   * Keeps only qualities whose width and height exactly match a listed video size; a 1920x1080
   * quality survives only when 1920x1080 appears. If the device lists no sizes, every quality from
   * forCameraType is returned unfiltered.
   */
  override fun getVideoQualities(cameraType: CameraType): List<VideoQuality> {
    val camera = Camera.open(cameraType.id)
    val videoSizes = camera.parameters.supportedVideoSizes
    var qualities = VideoQuality.forCameraType(cameraType)
    val supportedQualities = mutableListOf<VideoQuality>()
    if (videoSizes != null && videoSizes.size != 0) {
      qualities.forEach { quality ->
        for (size in videoSizes) {
          if (size.width == quality.width && size.height == quality.height) {
            supportedQualities.add(quality)
            break
          }
        }
      }
      qualities = supportedQualities
    }
    camera.release()
    return qualities
  }

  /**
   * Sets captureReady before opening so a fresh camera accepts the next takePhoto. loadSettings
   * runs ahead of configurePreview, which reads the current sizes, flash mode and zoom.
   */
  override fun openCamera() {
    try {
      captureReady = true
      camera = null
      camera = Camera.open(preferenceManager.cameraType)
      camera?.setErrorCallback(this)
      recorderHolder.initialize()
      loadSettings()
      configurePreview()
      // The flag is consumed, so onCameraStarted fires once per ready surface.
      if (isSurfaceReady) {
        isSurfaceReady = false
        cameraListener.onCameraStarted()
      }
    } catch (th: Exception) {
      th.printStackTrace()
      AppLogger.logException(th)
      // Any failure while opening drops the partial handle and reports CAN_NOT_CONNECT.
      releaseCamera()
      reportError(CameraError.CAN_NOT_CONNECT)
    }
  }

  /**
   * Driver-reported errors close the camera and pass the raw error code on.
   */
  override fun onError(error: Int, camera: Camera) {
    AppLogger.info("onError: $error")
    releaseCamera()
    reportErrorWithCode(CameraError.CAMERA_ERROR, error)
  }

  /**
   * Frames arrive in the NV21 format set by configurePreview; the first listener argument is
   * always null here.
   */
  override fun onPreviewFrame(data: ByteArray, camera: Camera) {
    cameraListener.onPreviewFrame(null, data)
  }

  /**
   * Turns the flash off and refocuses at once, then restores the chosen flash mode 500 ms later on
   * a short-lived thread with its own Looper. Looper.prepare must come before the Handler is
   * created, and quitting the looper lets Looper.loop return so the thread ends.
   */
  override fun changeCameraMode(cameraMode: CameraMode?) {
    if (isPreviewStarted) {
      camera?.let {
        val parameters = it.parameters
        if (parameters.flashMode != null) {
          parameters.flashMode = FlashMode.OFF.camera1Name
        }
        applyFocusMode(parameters)
        camera?.setParameters(parameters)
      }
      object : Thread() {
        override fun run() {
          Looper.prepare()
          val handler = Handler()
          handler.postDelayed(object : Runnable {
            override fun run() {
              camera?.let {
                val parameters = it.parameters
                if (parameters.flashMode != null &&
                  parameters.supportedFlashModes.contains(currentFlashMode.camera1Name)
                ) {
                  parameters.flashMode = currentFlashMode.camera1Name
                }
                camera?.setParameters(parameters)
              }
              handler.removeCallbacks(this)
              Looper.myLooper()?.quit()
            }
          }, 500)
          Looper.loop()
        }
      }.start()
    }
  }

  /**
   * The argument is not read: the reopened device is whatever preferenceManager.cameraType holds.
   */
  override fun changeCameraType(cameraType: CameraType?) {
    releaseCamera()
    openCamera()
  }

  override fun changePhotoFlashMode(flashMode: FlashMode) {
    camera?.let {
      val parameters = it.parameters
      if (parameters.flashMode != null &&
        parameters.supportedFlashModes.contains(flashMode.camera1Name)
      ) {
        parameters.flashMode = flashMode.camera1Name
      }
      camera?.parameters = parameters
    }
  }

  /**
   * Reopening makes configurePreview apply currentPictureSize; the argument itself is not read.
   */
  override fun setPictureSize(size: PictureSize) {
    releaseCamera()
    openCamera()
  }

  override fun changeVideoFlashMode(flashMode: FlashMode) {
    camera?.let {
      val parameters = it.parameters
      if (parameters.flashMode != null &&
        parameters.supportedFlashModes.contains(flashMode.camera1Name)
      ) {
        parameters.flashMode = flashMode.camera1Name
      }
      camera?.parameters = parameters
    }
  }

  override fun setPreviewSize(size: PictureSize) {
    camera?.let {
      val parameters = it.parameters
      parameters.setPictureSize(size.width, size.height)
      camera?.parameters = parameters
    }
  }

  override fun setVideoQuality(quality: VideoQuality) {

  }

  /**
   * Uses the same percent-to-index scaling as configurePreview; without zoom support nothing
   * changes.
   */
  override fun setZoomLevel(zoom: Int, updateRequest: Boolean) {
    if (camera?.parameters?.isZoomSupported == true) {
      camera?.let {
        val parameters = it.parameters
        parameters.zoom = parameters.maxZoom * zoom / 100
        it.parameters = parameters
      }
    }
  }

  override fun startRecording() {
    try {
      val disableSound = soundMode == SoundMode.OFF
      if (disableSound) {
        setSoundMuted(true)
      }
      // unlock must come before recorder.setCamera so MediaRecorder can take the device;
      // stopVideoRecording calls lock to reclaim it.
      camera!!.unlock()

      recorderHolder.initialize()
      camera!!.let { camera ->
        recorderHolder.recorder?.setCamera(camera)
      }
      recorderHolder.configure(
        cameraType.id,
        currentVideoQuality,
        currentOrientation,
        openVideoFileDescriptor()
      )
      recorderHolder.recorder?.setPreviewDisplay(Surface(surfaceTexture))
      recorderHolder.recorder?.start()
      // toggleVideoRecording measures its one-second minimum from this timestamp.
      recordStartTime = System.currentTimeMillis()

      camera!!.setPreviewCallback(null)
      camera!!.setPreviewCallback(this)
      if (disableSound) {
        setSoundMuted(false)
      }
    } catch (exception: FileNotFoundException) {
      exception.printStackTrace()
      AppLogger.logException(exception)
      if (soundMode == SoundMode.OFF) {
        setSoundMuted(false)
      }
      // A missing output file gets its own error code. Both failure paths unmute before reporting
      // and then release the camera.
      reportError(CameraError.FILE_NOT_FOUND_ERROR)
      releaseCamera()
    } catch (th: Exception) {
      AppLogger.logException(th)
      if (soundMode == SoundMode.OFF) {
        setSoundMuted(false)
      }
      reportErrorWithMessage(CameraError.START_RECORD_ERROR, th.message)
      releaseCamera()
    }
  }

  /**
   * Muting saves the audio state first and then mutes; unmuting restores what was saved, so calls
   * go in true/false pairs. The shutter sound is toggled only where the camera allows disabling
   * it.
   */
  fun setSoundMuted(muted: Boolean) {
    if (muted) {
      muteSoundHelper.save(audioManager)
    }
    try {
      val info = Camera.CameraInfo()
      Camera.getCameraInfo(cameraType.id, info)
      if (info.canDisableShutterSound) {
        camera?.enableShutterSound(!muted)
      }
    } catch (th: Exception) {
      th.printStackTrace()
    }
    if (!muted) {
      muteSoundHelper.restore(audioManager)
    } else {
      muteSoundHelper.mute(audioManager, notificationManager)
    }
  }

  override fun takePhoto(fileType: FileType, newSeries: Boolean) {
    // Refuses when no camera is held or captureReady is false, then sets the flag back to true so
    // a later call is not blocked.
    if (!isPreviewStarted || !captureReady) {
      reportErrorWithMessage(CameraError.CAPTURE_ERROR, "Camera not available")
      captureReady = true
      return
    }
    // Stays false after this call returns, so a second takePicture is refused; the catch below
    // resets the flag on failure.
    captureReady = false
    try {
      val disableSound = soundMode == SoundMode.OFF
      val parameters = camera?.parameters
      parameters?.setPictureSize(currentPictureSize.width, currentPictureSize.height)
      camera?.parameters = parameters
      if (disableSound) {
        setSoundMuted(true)
      }
      // No raw callback is registered. PhotoCaptureCallback receives disableSound along with the
      // file type and series flag.
      camera!!.takePicture(
        ShutterSoundCallback.callback, null,
        PhotoCaptureCallback(this, fileType, newSeries, disableSound)
      )
    } catch (th: Exception) {
      AppLogger.logException(th)
      reportErrorWithMessage(CameraError.CAPTURE_ERROR, th.message)
      captureReady = true
    }
  }

  override fun restartCamera() {
    releaseCamera()
    openCamera()
  }

  override fun stopVideoRecording(restart: Boolean) {
    val disableSound = soundMode == SoundMode.OFF
    if (disableSound) {
      setSoundMuted(true)
    }
    try {
      // MediaRecorder.stop throws when no valid data was recorded, and the recorder is then reset
      // instead.
      recorderHolder.recorder?.stop()
    } catch (e: Exception) {
      recorderHolder.reset()
    }
    recorderHolder.recorder?.release()
    recorderHolder.recorder = null
    videoFile?.let {
      scanMediaFile(it.uri)
    }
    try {
      // lock takes the camera back from MediaRecorder. reconnect runs only when restarting, and
      // any failure here is logged, not reported.
      camera!!.lock()
      if (restart) {
        camera!!.reconnect()
      }
    } catch (th: Exception) {
      AppLogger.logException(th)
    }
    if (disableSound) {
      setSoundMuted(false)
    }
    if (restart) {
      releaseCamera()
      openCamera()
    }
  }

  override val previewFormat: Int get() {
    return ImageFormat.NV21
  }

  override fun getSupportedFlashModes(): List<FlashMode> {
    val result = camera?.let {
      val parameters = it.parameters
      parameters?.supportedFlashModes?.toList()
    }
    // Names with no matching FlashMode are dropped; no camera or no flash gives an empty list.
    return result?.mapNotNull { name -> FlashMode.values().find { it.camera1Name == name } }
      ?: emptyList()
  }
}

package com.ua.selvirex.wearcamera

import android.media.Image
import com.ua.selvirex.wearcamera.camera.CameraWrapper
import com.ua.selvirex.wearcamera.enums.CameraMode
import com.ua.selvirex.wearcamera.enums.CameraType
import com.ua.selvirex.wearcamera.enums.FlashMode
import com.ua.selvirex.wearcamera.enums.PreviewMode
import com.ua.selvirex.wearcamera.enums.VideoQuality
import com.ua.selvirex.wearcamera.models.PictureSize

// The names CameraMessageHandler and the two camera implementations call the members of
// CameraWrapper, CameraListener and their helpers by. Each one stands for the member it returns or calls.

fun CameraWrapper.isPreviewStarted() = isPreviewStarted

fun CameraWrapper.isSurfaceReady() = isSurfaceReady

fun CameraWrapper.setSurfaceReady(ready: Boolean) {
    isSurfaceReady = ready
}

fun CameraWrapper.getCameraMode() = cameraMode

fun CameraWrapper.getPhotoFlashMode() = photoFlashMode

fun CameraWrapper.getVideoFlashMode() = videoFlashMode

fun CameraWrapper.getSoundMode() = soundMode

fun CameraWrapper.getTimeLapseInterval() = timeLapseInterval

fun CameraWrapper.getOrientationAngle() = orientationAngle

/** The number of cameras of the device. */
fun CameraWrapper.getCameraId() = cameraCount

fun CameraWrapper.getCurrentPictureSize() = currentPictureSize

fun CameraWrapper.getCurrentPreviewPictureSize() = currentPreviewPictureSize

fun CameraWrapper.getCurrentVideoQuality() = currentVideoQuality

var CameraWrapper.pictureSize: PictureSize
    get() = currentPictureSize
    set(value) {
        currentPictureSize = value
    }

var CameraWrapper.previewPictureSize: PictureSize
    get() = currentPreviewPictureSize
    set(value) {
        currentPreviewPictureSize = value
    }

var CameraWrapper.videoQuality: VideoQuality
    get() = currentVideoQuality
    set(value) {
        currentVideoQuality = value
    }

/** The app's one PhotoSizeHelper, the wrapper's own. */
fun CameraWrapper.getPhotoSizeHelper(): PhotoSizeHelper = App.appComponent.photoSizeHelper()

/** The app's one VideoQualityHelper, the wrapper's own. */
fun CameraWrapper.getVideoQualityHelper(): VideoQualityHelper = App.appComponent.videoQualityHelper()

fun CameraWrapper.switchCamera(cameraType: CameraType) = changeCameraType(cameraType)

fun CameraWrapper.applyCameraMode(cameraMode: CameraMode) = changeCameraMode(cameraMode)

fun CameraWrapper.applyPhotoFlashMode(flashMode: FlashMode) = changePhotoFlashMode(flashMode)

fun CameraWrapper.applyVideoFlashMode(flashMode: FlashMode) = changeVideoFlashMode(flashMode)

fun CameraWrapper.applyVideoQuality(quality: VideoQuality) = setVideoQuality(quality)

/**
 * Restarts the camera (setPictureSize does on both implementations), which reloads the picture and
 * preview sizes from the preferences. setPreviewSize would set the picture size on the legacy camera.
 */
fun CameraWrapper.applyPreviewPictureSize(size: PictureSize) = setPictureSize(size)

fun CameraController.getCameraMode() = cameraMode

fun PreviewMode.isPreviewOnPhone() = isPreviewOnPhone

fun CameraListener.onCameraOpened() = onStart()

fun CameraListener.onCameraReady() = onStart()

fun CameraListener.onDeviceRotation(rotation: Int) = onProgress(rotation)

fun CameraListener.onSurfaceDestroyed() = onCaptureComplete()

fun CameraListener.onPreviewFrame(image: Image?, data: ByteArray?) = onImageAvailable(image, data)

fun AppPreferences.getCameraType() = cameraType

package com.ua.selvirex.wearcamera

import android.media.Image
import com.ua.selvirex.wearcamera.camera.CameraWrapper

// The size helpers CameraMessageHandler reaches through the camera wrapper.

fun CameraWrapper.getTimeLapseInterval() = timeLapseInterval

/** The app's one PhotoSizeHelper, the wrapper's own. */
fun CameraWrapper.getPhotoSizeHelper(): PhotoSizeHelper = App.appComponent.photoSizeHelper()

/** The app's one VideoQualityHelper, the wrapper's own. */
fun CameraWrapper.getVideoQualityHelper(): VideoQualityHelper = App.appComponent.videoQualityHelper()

fun CameraListener.onCameraOpened() = onStart()

fun CameraListener.onCameraReady() = onStart()

fun CameraListener.onDeviceRotation(rotation: Int) = onProgress(rotation)

fun CameraListener.onSurfaceDestroyed() = onCaptureComplete()

fun CameraListener.onPreviewFrame(image: Image?, data: ByteArray?) = onImageAvailable(image, data)

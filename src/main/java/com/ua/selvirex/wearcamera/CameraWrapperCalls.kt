package com.ua.selvirex.wearcamera

import com.ua.selvirex.wearcamera.camera.CameraWrapper

// The size helpers CameraMessageHandler reaches through the camera wrapper.

/** The app's one PhotoSizeHelper, the wrapper's own. */
fun CameraWrapper.getPhotoSizeHelper(): PhotoSizeHelper = App.appComponent.photoSizeHelper()

/** The app's one VideoQualityHelper, the wrapper's own. */
fun CameraWrapper.getVideoQualityHelper(): VideoQualityHelper = App.appComponent.videoQualityHelper()

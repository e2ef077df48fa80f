package com.ua.selvirex.wearcamera.models

import com.ua.selvirex.wearcamera.AppPreferences
import com.ua.selvirex.wearcamera.enums.TimeLapseMode

/** The camera settings sent to the watch when the camera starts: the stored mode ids and the camera's state. */
class Settings(
    val cameraMode: Int,
    val cameraType: Int,
    val photoFlashMode: Int,
    val videoFlashMode: Int,
    val timerMode: Int,
    val timeLapseMode: Int,
    val soundMode: Int,
    val orientationMode: Int,
    val previewMode: Int,
    val watchVibrateMode: Int,
    val zoomPercent: Int
) {
    var currentState = 0
    var deviceOrientation = 0

    companion object {
        fun createFromPreferences(preferences: AppPreferences) = with(preferences) {
            Settings(
                getInt(cameraModeKey),
                cameraType,
                getInt(photoFlashModeKey),
                getInt(videoFlashModeKey),
                getInt(timerModeKey),
                getInt(timeLapseModeKey, TimeLapseMode.ON_3.id),
                getInt(soundModeKey),
                getInt(orientationModeKey),
                previewMode,
                getInt(watchVibrateModeKey),
                getInt(zoomPercentKey)
            )
        }
    }
}

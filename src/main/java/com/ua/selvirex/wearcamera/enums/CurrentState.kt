package com.ua.selvirex.wearcamera.enums

/** What the phone camera is doing; the id goes to the watch in the settings. */
enum class CurrentState(val id: Int) {
    PREVIEW(0),
    PHOTO_TAKING(1),
    VIDEO_RECORDING(2),
    TIME_LAPSE_RUNNING(3)
}

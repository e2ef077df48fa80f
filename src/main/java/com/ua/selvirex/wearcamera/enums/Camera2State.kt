package com.ua.selvirex.wearcamera.enums

/** Steps of the camera2 still capture: focus lock, exposure precapture, capture. */
enum class Camera2State {
    STATE_PREVIEW,
    STATE_LOCKING,
    STATE_LOCKED,
    STATE_PRECAPTURE,
    STATE_WAITING,
    STATE_CAPTURING
}

package com.ua.selvirex.wearcamera.enums

import android.hardware.camera2.CameraCharacteristics

/** Which camera is used: id is the legacy Camera index and the stored value, camera2Facing the LENS_FACING. */
enum class CameraType(val id: Int, val camera2Facing: Int) {
    BACK(0, CameraCharacteristics.LENS_FACING_BACK),
    FRONT(1, CameraCharacteristics.LENS_FACING_FRONT);

    companion object {
        /** An unknown id falls back to BACK. */
        fun fromId(id: Int) = values().find { it.id == id } ?: BACK
    }
}

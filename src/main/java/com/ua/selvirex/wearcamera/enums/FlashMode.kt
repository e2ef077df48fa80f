package com.ua.selvirex.wearcamera.enums

import android.hardware.camera2.CameraMetadata

/**
 * Flash setting. The id orders the modes (OFF, AUTO, ON, ...); camera1Name is the Camera.Parameters
 * flash mode, camera2Name the AE mode that gives this flash behaviour (TORCH has none).
 */
enum class FlashMode(val id: Int, val camera1Name: String, val camera2Name: Int) {
    OFF(0, "off", CameraMetadata.CONTROL_AE_MODE_ON),
    AUTO(1, "auto", CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH),
    ON(2, "on", CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH),
    RED_EYE(3, "red-eye", CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE),
    TORCH(4, "torch", -1);

    companion object {
        /** An unknown id gives OFF. */
        fun fromValue(value: Int) = values().find { it.id == value } ?: OFF
    }
}

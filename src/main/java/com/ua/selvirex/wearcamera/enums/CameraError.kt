package com.ua.selvirex.wearcamera.enums

import android.content.Context
import androidx.annotation.StringRes
import com.ua.selvirex.wearcamera.R

/** A camera failure reported to the watch; errorMessage holds the detail (code or message) of the last report. */
enum class CameraError(@StringRes val messageResId: Int) {
    PREPARE_SETTINGS_ERROR(R.string.camera_error_prepare_settings),
    CAN_NOT_CONNECT(R.string.camera_error_can_not_connect),
    CAPTURE_ERROR(R.string.camera_error_capture),
    START_PREVIEW_ERROR(R.string.camera_error_start_preview),
    CAMERA_DISCONNECTED(R.string.camera_error_disconnected),
    CAMERA_CONFIGURATION_ERROR(R.string.camera_error_configuration),
    SETUP_CAMERA_ERROR(R.string.camera_error_setup),
    CAMERA_SLEEPING(R.string.camera_error_sleeping),
    CAMERA_ERROR(R.string.camera_error_camera),
    FILE_NOT_FOUND_ERROR(R.string.camera_error_file_not_found),
    START_RECORD_ERROR(R.string.camera_error_start_record),
    PRE_CAPTURE_ERROR(R.string.camera_error_pre_capture);

    var errorMessage: String? = null

    /** The text sent to the watch: the error's description, then the detail when there is one. */
    fun getResultErrorMessage(context: Context): String {
        val text = context.getString(messageResId)
        return errorMessage?.let { "$text: $it" } ?: text
    }
}

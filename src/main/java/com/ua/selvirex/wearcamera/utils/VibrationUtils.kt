/*
 * Wraps the system vibrator so callers trigger a fixed-length buzz by choosing an enum value.
 */
package com.ua.selvirex.wearcamera.utils

import android.content.Context
import android.os.Vibrator

class VibrationUtils(private val context: Context) {
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    fun vibrate(length: VibrationDuration) {
        // The length is in milliseconds, so SHORT buzzes for 40 ms.
        vibrator.vibrate(length.length)
    }

    enum class VibrationDuration(val length: Long) {
        SHORT(40L),
        LONG(120L)
    }
}

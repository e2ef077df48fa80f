package com.ua.selvirex.wearcamera

import android.hardware.Camera

/**
 * The shutter callback for legacy captures. It does nothing itself: passing a non-null one makes
 * the system play the shutter click.
 */
@Suppress("DEPRECATION")
object ShutterSoundCallback {
    val callback = Camera.ShutterCallback { }
}

package com.ua.selvirex.wearcamera.utils

import com.ua.selvirex.wearcamera.AppLogger

/** MainActivity.java's debug log: the app's log (AppLogger), with the caller's tag in front. */
object DebugLog {

    @JvmStatic
    fun log(tag: String, message: String) {
        AppLogger.debug("$tag: $message")
    }
}

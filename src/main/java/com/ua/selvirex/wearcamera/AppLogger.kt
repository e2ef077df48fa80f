package com.ua.selvirex.wearcamera

import android.util.Log

/**
 * The app's log: writes to logcat under the configured tag and hands each entry to the error handlers
 * that App registers, which decide through isLoggable whether to pass it on.
 */
object AppLogger {
    private const val TAG = "WEAR_CAMERA"
    private val errorHandlers = mutableListOf<BaseErrorHandler>()

    fun addErrorHandler(handler: BaseErrorHandler) {
        errorHandlers.add(handler)
    }

    fun debug(message: String) = write(Log.DEBUG, message)

    fun info(message: String) = write(Log.INFO, message)

    fun error(message: String) = write(Log.ERROR, message)

    @JvmStatic
    fun logException(throwable: Throwable) {
        write(Log.ERROR, Log.getStackTraceString(throwable))
    }

    private fun write(level: Int, message: String) {
        Log.println(level, TAG, message)
        for (handler in errorHandlers) {
            handler.handle(level, TAG, message)
        }
    }
}

/** Settings of an error handler: the lowest level it passes on and the tag it writes under. */
class AppConfig private constructor(val minLogLevel: Int, val defaultTag: String) {

    class AppConfigBuilder {
        private var minLogLevel = Log.VERBOSE
        private var defaultTag = "App"

        fun setMinLogLevel(level: Int) = apply { minLogLevel = level }

        fun setDefaultTag(tag: String) = apply { defaultTag = tag }

        fun build() = AppConfig(minLogLevel, defaultTag)
    }
}

/** Passes the entries at or above the configured level, that isLoggable lets through, on to logcat. */
abstract class BaseErrorHandler(private val config: AppConfig) {

    abstract fun isLoggable(errorLevel: Int, tag: String): Boolean

    fun handle(level: Int, tag: String, message: String) {
        if (level >= config.minLogLevel && isLoggable(level, tag)) {
            Log.println(level, config.defaultTag, message)
        }
    }
}

package com.ua.selvirex.wearcamera

import io.reactivex.functions.Consumer

/** A failed load is logged and shows an empty list. */
class LoadErrorHandler(private val model: FilesViewModel) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        AppLogger.logException(error)
        model.files.value = ArrayList()
    }
}

package com.ua.selvirex.wearcamera

import androidx.lifecycle.Observer

/** A LiveData observer that takes each value as onResult. */
interface ResultObserver : Observer<Any?> {
    fun onResult(obj: Any?)

    override fun onChanged(value: Any?) = onResult(value)
}

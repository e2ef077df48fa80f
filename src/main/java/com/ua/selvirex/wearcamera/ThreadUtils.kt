package com.ua.selvirex.wearcamera

import android.os.Looper

object ThreadUtils {
    fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()
}

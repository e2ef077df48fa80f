package com.ua.selvirex.wearcamera

import android.content.Context

/** A dialog whose texts are filled from the context of its window. */
interface AppDialog {
    val windowContext: Context
}

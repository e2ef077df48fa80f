package com.ua.selvirex.wearcamera

import android.app.Activity

object FileErrorReporter {
    /** Tells the user that the file can't be opened. */
    fun report(activity: Activity) {
        ToastUtils.showToast(activity, R.string.file_can_not_be_opened)
    }
}

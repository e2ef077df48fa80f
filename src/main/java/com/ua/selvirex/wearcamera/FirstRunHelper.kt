package com.ua.selvirex.wearcamera

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/** Shows the gallery's hint on the first visit; [onFinish] runs when it is closed. */
class FirstRunHelper(activity: Activity, onFinish: () -> Unit) {
    init {
        AlertDialog.Builder(activity)
            .setMessage(R.string.gallery_first_run_hint)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { onFinish() }
            .show()
    }
}

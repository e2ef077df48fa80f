package com.ua.selvirex.wearcamera

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent

/**
 * Asks the user to turn Bluetooth on (onboarding). The answer comes back to the activity's
 * onActivityResult with [REQUEST_ENABLE], which calls [listener].
 */
class BluetoothEnabler {
    var listener: BluetoothEnableListener? = null

    val isEnabled: Boolean
        get() = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true

    fun enable(activity: Activity, listener: BluetoothEnableListener) {
        this.listener = listener
        activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE)
    }

    interface BluetoothEnableListener {
        fun onEnabled()
    }

    companion object {
        const val REQUEST_ENABLE = 10
    }
}

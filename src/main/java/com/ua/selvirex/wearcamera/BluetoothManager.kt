/*
 * Starts the system request to turn Bluetooth on and routes the result to the listener passed to
 * enable. The activity must forward its onActivityResult here, or the listener never fires.
 */
package com.ua.selvirex.wearcamera

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent

/** Bluetooth state and the request to turn it on (tutorial); the activity passes its results on. */
class BluetoothManager {
    private var listener: Listener? = null

    fun isBTEnabled(): Boolean = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true

    /**
     * A second call replaces any earlier listener that has not yet been answered.
     */
    fun enable(activity: Activity, listener: Listener) {
        this.listener = listener
        activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (requestCode != REQUEST_ENABLE) return
        // The listener is cleared before it is called, so a repeated result with code 10 calls
        // nothing.
        val listener = listener ?: return
        this.listener = null
        // Any result other than RESULT_OK, including the user refusing, calls onCanceled.
        if (resultCode == Activity.RESULT_OK) listener.onEnabled() else listener.onCanceled()
    }

    interface Listener {
        fun onEnabled()
        fun onCanceled()
    }

    companion object {
        private const val REQUEST_ENABLE = 10
    }
}

package com.ua.selvirex.wearcamera

import android.app.Application
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel

/** Onboarding state: whether the screen was opened for watch setup, the wear and Bluetooth helpers, setup checks. */
class InstructionViewModel(application: Application) : AndroidViewModel(application) {
    var watchSetup = false
    val wearNodeManager = WearNodeManager(application)
    val bluetoothEnabler = BluetoothEnabler()
    private val preferenceManager = App.appComponent.preferenceManager()

    /** The folder is usable, the runtime permissions are granted and the app may draw over other apps. */
    val isSetupComplete: Boolean
        get() = App.appComponent.storageManager().isAccessibleUri(preferenceManager.storageUri) &&
            App.appComponent.permissionManager().hasAllPermissions() &&
            Settings.canDrawOverlays(getApplication())

    /** Onboarding has been seen: the next start skips it. */
    fun completeSetup() {
        preferenceManager.isFirstRun = false
    }
}

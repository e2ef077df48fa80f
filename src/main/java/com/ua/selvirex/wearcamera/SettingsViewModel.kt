package com.ua.selvirex.wearcamera

import android.net.Uri

/** The settings screen's state: camera API choice, the storage folder and Do Not Disturb access. */
class SettingsViewModel : BaseViewModel() {
    val preferenceManager = App.appComponent.preferenceManager()
    val permissionManager = App.appComponent.permissionManager()
    val fileProcessingManager = App.appComponent.storageManager()
    val notificationUtils = NotificationUtils(fileProcessingManager.context)

    fun cameraSettings() = CameraSettings(preferenceManager)

    fun storagePath(): String = preferenceManager.storageUri?.let { fileProcessingManager.getTreeRelativePath(it) } ?: ""

    /**
     * A folder the app can read and write is stored and passed to [onSuccess]; otherwise
     * [onRequestAccess] gets whether a folder was chosen at all (then its volume's access may be asked for).
     */
    fun checkTreeUri(uri: Uri?, onSuccess: (Uri) -> Unit, onRequestAccess: (Boolean) -> Unit) {
        if (uri == null) return onRequestAccess(false)
        if (fileProcessingManager.isAccessibleUri(uri)) {
            preferenceManager.saveStorageUri(uri)
            onSuccess(uri)
        } else {
            onRequestAccess(true)
        }
    }

    /** The Camera2 choice: available once the camera service has checked the phone. */
    class CameraSettings(private val preferences: AppPreferences) {
        fun isAvailable() = preferences.getBoolean(preferences.camera2CheckedKey)

        /** The camera CameraController.init opens. */
        fun isEnabled() = preferences.isCamera2Chosen
    }
}

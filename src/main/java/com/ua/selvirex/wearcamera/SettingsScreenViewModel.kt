/*
 * Backs a settings screen by reading and writing app preferences and checking platform grants,
 * using managers taken from App.appComponent once during construction. The chosen storage folder
 * is kept in preferences as a URI string: verifyUri checks a picked folder before saving it, and
 * imagePath reads it back as a relative path. The permission and access properties are getters, so
 * they re-query on each read and reflect grants changed outside the app.
 */
package com.ua.selvirex.wearcamera

import android.content.Context
import android.net.Uri
import android.provider.Settings
import androidx.documentfile.provider.DocumentFile

open class SettingsScreenViewModel : BaseViewModel() {
    var preferenceManager: AppPreferences
    protected var permissionManager: PermissionManager
    var lensManager: LensManager
    protected var storageManager: SafFileManager
    protected var galleryManager: GalleryManager

    init {
        val appComponent = App.appComponent
        this.preferenceManager = appComponent.preferenceManager()
        this.permissionManager = appComponent.permissionManager()
        this.galleryManager = appComponent.galleryManager()
        this.storageManager = appComponent.storageManager()
        this.lensManager = appComponent.lensManager()
    }

    /**
     * Gives an empty string both when no folder is stored and when no relative path can be derived
     * from the stored URI.
     */
    val imagePath get() = preferenceManager.storageUri?.let { uri ->
        storageManager.getTreeRelativePath(uri) ?: ""
    } ?: ""

    /**
     * Reports through callbacks: onInvalid(false) for a null URI, onInvalid(true) for a folder
     * that is unusable; only a folder that passes the checks is saved and then passed to onValid.
     */
    fun verifyUri(uri: Uri?, onValid: (Uri) -> Unit, onInvalid: (Boolean) -> Unit) {
        uri?.let {
            DocumentFile.fromTreeUri(
                storageManager.context,
                uri
            ).also {
                // The safe call makes a null DocumentFile count as invalid, so the non-null
                // canWrite check runs only on an opened folder.
                if (it?.canRead() != true || !it.canWrite()) {
                    onInvalid(true)
                } else {
                    preferenceManager.putString(
                        preferenceManager.storageUriKey,
                        uri.toString()
                    )
                    onValid(uri)
                }
            }
        } ?: onInvalid(false)
    }

    /**
     * The storage permission list is spread into the varargs call.
     */
    val storagePermissionGranted: Boolean
        get() = PermissionUtils.hasPermissions(storageManager.context, *permissionManager.storagePermissions)

    /** The camera may be started from the background: the app is allowed to draw over other apps. */
    val isAutoStartSwitchEnable: Boolean
        get() = Settings.canDrawOverlays(storageManager.context)

    /** Do Not Disturb access, for muting the shutter sound. */
    val isZenModeEnabled: Boolean
        get() = NotificationUtils(storageManager.context).isPermissionGranted()

    /** The location permissions the geotag switch needs. */
    val permissionHelper get() = PermissionHelper(storageManager.context, permissionManager.locationPermissions)

    /** The folder waiting for its storage volume's access grant. */
    var savedUri: Uri?
        get() = preferenceManager.tempStorageUri
        set(value) = preferenceManager.putString(preferenceManager.tempStorageUriKey, value.toString())

    fun createTreeIntent(uri: Uri) = storageManager.createTreeIntent(uri)

    class PermissionHelper(val context: Context, val permissions: Array<String>)
}

package com.ua.selvirex.wearcamera

import android.net.Uri

open class SettingsBaseActivity : BaseViewModel() {
    protected var preferenceManager: AppPreferences
    protected var permissionManager: PermissionManager
    protected var lensManager: LensManager
    protected var storageManager: SafFileManager
    protected var galleryManager: GalleryManager

    init {
        val appComponent = App.getAppComponent()
        this.preferenceManager = appComponent.preferenceManager()
        this.permissionManager = appComponent.permissionManager()
        this.galleryManager = appComponent.galleryManager()
        this.storageManager = appComponent.storageManager()
        this.lensManager = appComponent.lensManager()
    }

    fun getImagePath() = preferenceManager.getSaveFolderUri()?.let { uri ->
        storageManager.getTreeRelativePath(uri) ?: ""
    } ?: ""

    fun verifyUri(uri: Uri?, onValid: (Uri) -> Unit, onInvalid: (Boolean) -> Unit) {
        uri?.let {
            DocumentFile.h(
                storageManager.context,
                uri
            ).also {
                if (!it.a() || !it.b()) {
                    onInvalid(true)
                } else {
                    preferenceManager.putString(
                        preferenceManager.SAVE_FOLDER_PATH,
                        uri.toString()
                    )
                    onValid(uri)
                }
            }
        } ?: onInvalid(false)
    }
}

/*
 * Base view model that takes its storage manager from the app-wide component on construction and
 * gives subclasses shared documentFile and index state.
 */
package com.ua.selvirex.wearcamera

import androidx.documentfile.provider.DocumentFile

open class ViewModelBase : BaseViewModel() {
    protected var documentFile: DocumentFile? = null
    protected lateinit var storageManager: SafFileManager
    protected var index: Int = 0

    init {
        val appComponent = App.appComponent
        appComponent.preferenceManager()
        appComponent.permissionManager()
        this.storageManager = appComponent.storageManager()
    }
}

package com.ua.selvirex.wearcamera

open class ViewModelBase : BaseViewModel() {
    protected var documentFile: DocumentFile? = null
    protected lateinit var storageManager: SafFileManager
    protected var index: Int = 0

    init {
        val appComponent = App.getAppComponent()
        appComponent.preferenceManager()
        appComponent.permissionManager()
        this.storageManager = appComponent.storageManager()
    }
}

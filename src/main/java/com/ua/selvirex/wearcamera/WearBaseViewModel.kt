package com.ua.selvirex.wearcamera

open class WearBaseViewModel : BaseViewModel() {
    protected var preferenceManager: AppPreferences
    protected var wearManager: WearManager
    protected var bluetoothManager: BluetoothManager

    protected var initialized = false

    init {
        val appComponent = App.getAppComponent()
        this.preferenceManager = appComponent.preferenceManager()
        this.wearManager = appComponent.wearManager()
        this.bluetoothManager = appComponent.bluetoothManager()
    }
}

/*
 * Base view model that takes the preference, wear and Bluetooth managers from the app-wide
 * component on construction. watchSetup starts false.
 */
package com.ua.selvirex.wearcamera

open class WearBaseViewModel : BaseViewModel() {
    var preferenceManager: AppPreferences
    var wearManager: WearManager
    var bluetoothManager: BluetoothManager

    var watchSetup = false

    init {
        val appComponent = App.appComponent
        this.preferenceManager = appComponent.preferenceManager()
        this.wearManager = appComponent.wearManager()
        this.bluetoothManager = appComponent.bluetoothManager()
    }
}

package com.ua.selvirex.wearcamera

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/** The licensing screen's state: where the licence answer is noted, and the wake lock for its lifetime. */
class LicensingViewModel(application: Application) : AndroidViewModel(application) {
    val licensePreferences: AppPreferences = App.appComponent.preferenceManager()
    val wakeLockManager = WakeLockManager(application)
}

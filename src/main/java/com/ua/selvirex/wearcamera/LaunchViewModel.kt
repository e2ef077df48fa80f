package com.ua.selvirex.wearcamera

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/** What the launch screen routes on: the first-start flag, the folder and the permissions. */
class LaunchViewModel(application: Application) : AndroidViewModel(application) {
    val preferenceManager: AppPreferences = App.appComponent.preferenceManager()
    val permissionManager: PermissionManager = App.appComponent.permissionManager()
}

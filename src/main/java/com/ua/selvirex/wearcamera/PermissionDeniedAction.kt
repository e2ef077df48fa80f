package com.ua.selvirex.wearcamera

import com.ua.selvirex.wearcamera.screens.settings.SettingsActivity
import kotlin.jvm.internal.Lambda

class PermissionDeniedAction(private val activity: SettingsActivity) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        ToastUtils.showToast(activity, R.string.permissions_not_granted)
    }
}

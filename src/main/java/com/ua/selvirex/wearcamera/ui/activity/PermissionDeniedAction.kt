package com.ua.selvirex.wearcamera.ui.activity

import com.ua.selvirex.wearcamera.R
import com.ua.selvirex.wearcamera.ToastHelper

class PermissionDeniedAction(private val activity: FirstSetupActivity) : () -> Unit {
    override fun invoke() {
        ToastHelper.showMessage(activity, R.string.permissions_not_granted)
        activity.updateStatus()
    }
}

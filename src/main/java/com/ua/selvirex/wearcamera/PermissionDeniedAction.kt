/*
 * A callback with no arguments that shows the permissions-not-granted toast on the given settings
 * activity.
 */
package com.ua.selvirex.wearcamera

import com.ua.selvirex.wearcamera.screens.settings.SettingsActivity

class PermissionDeniedAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        ToastUtils.showToast(activity, R.string.permissions_not_granted)
    }
}

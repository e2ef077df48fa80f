/*
 * Callback that shows the permissions-not-granted toast, then refreshes the setup screen through
 * updateStatus.
 */
package com.ua.selvirex.wearcamera.ui.activity

import com.ua.selvirex.wearcamera.R
import com.ua.selvirex.wearcamera.ToastUtils

class PermissionDeniedAction(private val activity: FirstSetupActivity) : () -> Unit {
    override fun invoke() {
        ToastUtils.showToast(activity, R.string.permissions_not_granted)
        activity.updateStatus()
    }
}

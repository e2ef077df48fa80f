/*
 * Callback that re-runs FirstSetupActivity.updateStatus to refresh every setup step.
 */
package com.ua.selvirex.wearcamera.ui.activity

class RefreshStatusAction(private val activity: FirstSetupActivity) : () -> Unit {
    override fun invoke() {
        activity.updateStatus()
    }
}

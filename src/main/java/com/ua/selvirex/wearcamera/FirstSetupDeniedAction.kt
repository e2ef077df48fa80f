/*
 * Callback for refused permissions: shows the permissions_not_granted toast on the activity, then
 * refreshes its status.
 */
package com.ua.selvirex.wearcamera

import com.ua.selvirex.wearcamera.ui.activity.FirstSetupActivity

class FirstSetupDeniedAction(
	private val activity: FirstSetupActivity
) : () -> Unit {
	override fun invoke() {
		activity.showToast(R.string.permissions_not_granted)
		activity.updateStatus()
	}
}

/*
 * No-argument callback that, when invoked, has the given FirstSetupActivity refresh its status.
 */
package com.ua.selvirex.wearcamera

import com.ua.selvirex.wearcamera.ui.activity.FirstSetupActivity

class FirstSetupContinueAction(
	private val activity: FirstSetupActivity
) : () -> Unit {
  override fun invoke() {
    activity.updateStatus()
  }
}

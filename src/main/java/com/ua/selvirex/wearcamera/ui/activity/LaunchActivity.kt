/*
 * Sends a launch to onboarding, the main screen or first-time setup, based on stored state, then
 * finishes without showing a screen of its own.
 */
package com.ua.selvirex.wearcamera.ui.activity

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.lifecycle.ViewModelProviders
import com.ua.selvirex.wearcamera.AppSetupUtils
import com.ua.selvirex.wearcamera.BaseActivity
import com.ua.selvirex.wearcamera.LaunchViewModel

class LaunchActivity : BaseActivity() {
    private val model by lazy { ViewModelProviders.of(this).get(LaunchViewModel::class.java) }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, LaunchActivity::class.java).apply {
                // NEW_TASK together with CLEAR_TASK drops the existing task, so this activity
                // becomes the root of a fresh one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val preferenceManager = model.preferenceManager

        // The flag defaults to true, so a missing preference opens onboarding with watch setup
        // off.
        if (preferenceManager.getBoolean(preferenceManager.firstStartKey, true)) {
            startActivity(InstructionActivity.createIntent(this, false))
        } else {
            // Setup is complete when storage is ready and, on M+, permissions and overlay are granted
            var isSetupComplete = false
            if (AppSetupUtils.isStorageReady(model.getApplication<Application>(), preferenceManager.storageUri)) {
                // Example: storage ready on API 23 with all permissions but no overlay permission
                // gives false, which opens first-time setup.
                isSetupComplete = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    model.permissionManager.hasAllPermissions() &&
                            Settings.canDrawOverlays(model.getApplication<Application>())
                } else {
                    true
                }
            }

            if (isSetupComplete) {
                startActivity(MainActivity.createIntent(this))
            } else {
                startActivity(FirstSetupActivity.createIntent(this, true))
            }
        }

        // Finishes in every branch, so back never returns here.
        finish()
    }
}

package com.ua.selvirex.wearcamera

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** The "display over other apps" permission the camera overlay window needs. */
class OpsManager(private val context: Context) {

    val isOpsEnabled: Boolean
        get() = Settings.canDrawOverlays(context)

    /** Opens the system screen where the user allows this app to draw over other apps. */
    @JvmField
    val overlayPermissionIntent =
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
}

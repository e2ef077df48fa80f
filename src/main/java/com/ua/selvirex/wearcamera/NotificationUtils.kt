package com.ua.selvirex.wearcamera

import android.app.NotificationManager
import android.content.Context

/** Do Not Disturb access, which the app needs to mute the phone while the camera runs. */
class NotificationUtils(private val context: Context) {

    fun isPermissionGranted(): Boolean =
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).isNotificationPolicyAccessGranted
}

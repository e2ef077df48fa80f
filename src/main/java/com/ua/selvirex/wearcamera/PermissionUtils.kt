package com.ua.selvirex.wearcamera

import android.content.Context
import android.content.pm.PackageManager

/** Runtime-permission checks. */
object PermissionUtils {

    /** True when every one of permissions is granted to the app. */
    @JvmStatic
    fun hasPermissions(context: Context, vararg permissions: String): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}

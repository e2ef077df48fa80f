/*
 * Holds the permission groups the app asks for and wraps the Permissions library so callers supply
 * plain granted and denied lambdas. Storage requests skip the library when the permissions are
 * already held, calling onGranted at once; otherwise the library's callback decides which lambda
 * runs.
 */
package com.ua.selvirex.wearcamera

import android.Manifest
import android.app.Activity
import android.content.Context
import com.nabinbhandari.android.permissions.PermissionListener
import com.nabinbhandari.android.permissions.Permissions

class PermissionManager(@JvmField val context: Context) {
    val allPermissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO
    )

    val storagePermissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
    )

    val locationPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /**
     * Adapts the library listener to two lambdas; the list of denied permissions is not passed on,
     * so onDenied cannot tell which ones were refused.
     */
    private class PermissionResultCallback(
        private val onGranted: () -> Unit,
        private val onDenied: () -> Unit,
    ) : PermissionListener() {
        override fun onPermissionsGranted() {
            onGranted()
        }

        override fun onPermissionsDenied(context: Context, deniedPermissions: ArrayList<String>) {
            onDenied()
        }
    }

    fun requestPermissions(
        context: Context,
        onGranted: () -> Unit,
        onDenied: () -> Unit,
        vararg permissions: String,
    ) {
        // The permissions go to the library with the adapter callback as the last argument, so
        // exactly one of the two lambdas runs when the library reports back.
        Permissions.check(
            context, permissions,
            null, null,
            PermissionResultCallback(onGranted, onDenied)
        )
    }

    fun requestStoragePermissions(
        activity: Activity,
        onGranted: () -> Unit,
        onDenied: () -> Unit,
    ) {
        // The check uses the context given to the constructor, while the request itself goes
        // through the activity passed in.
        if (PermissionUtils.hasPermissions(context, *storagePermissions)) {
            onGranted()
        } else {
            requestPermissions(activity, onGranted, onDenied, *storagePermissions)
        }
    }

    /**
     * True only when every entry in allPermissions is held, including camera and audio recording.
     */
    fun hasAllPermissions(): Boolean = PermissionUtils.hasPermissions(context, *allPermissions)
}

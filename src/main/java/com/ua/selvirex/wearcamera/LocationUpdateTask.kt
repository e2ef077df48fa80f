/*
 * Fetches a single location fix through the manager's location client and reports either the
 * location or a failure through the given callbacks. startUpdates registers a callback on the main
 * looper that unregisters itself on its first result, so each start delivers at most one outcome.
 * cancelUpdates removes that callback if one was registered.
 */
package com.ua.selvirex.wearcamera

import android.location.Location
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class LocationUpdateTask(
    val manager: LensManager,
    val onLocation: (Location) -> Unit,
    val onFailure: () -> Unit
) : LensManager.LocationSource {

    /**
     * The callback is kept so cancelUpdates can unregister the same instance; it stays null until
     * startUpdates runs.
     */
    private var callback: LocationCallback? = null

    override fun startUpdates() {
        manager.locationClient.requestLocationUpdates(
            manager.locationRequest.value,
            object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult?) {
                    // Removing the callback before delivering makes the request one-shot.
                    manager.locationClient.removeLocationUpdates(this)
                    if (locationResult != null) {
                        onLocation(locationResult.lastLocation)
                    } else {
                        onFailure()
                    }
                }
            }.also { callback = it },
            Looper.getMainLooper()
        )
    }

    override fun cancelUpdates() {
        // Cancelling removes the request, so no location follows, and reports failure to the caller.
        callback?.let { manager.locationClient.removeLocationUpdates(it) }
        onFailure()
    }
}

// Stand-in for Google Play services' fused location layer (com.google.android.gms.location) on
// this machine, which has no Play services: FusedLocationProviderClient hands each request on to
// android.location.LocationManager.
package com.google.android.gms.location;

/** Receives the results of FusedLocationProviderClient.requestLocationUpdates on the given looper. */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}

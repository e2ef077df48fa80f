// Stand-in for Google Play services' fused location layer (com.google.android.gms.location) on
// this machine, which has no Play services: FusedLocationProviderClient hands each request on to
// android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;

/** Entry point of the fused location layer. */
public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}

// Stand-in for Google Play services' fused location layer (com.google.android.gms.location) on
// this machine, which has no Play services: FusedLocationProviderClient hands each request on to
// android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/** The locations delivered to a LocationCallback, oldest first. */
public final class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /** The newest location of the result. */
    public Location getLastLocation() {
        return locations.get(locations.size() - 1);
    }
}

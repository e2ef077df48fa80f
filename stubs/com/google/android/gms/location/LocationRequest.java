// Stand-in for Google Play services' fused location layer (com.google.android.gms.location) on
// this machine, which has no Play services: FusedLocationProviderClient hands each request on to
// android.location.LocationManager.
package com.google.android.gms.location;

/** How often and how precisely FusedLocationProviderClient asks for locations. */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    // The real defaults: balanced power accuracy (102), one location an hour.
    private int priority = 102;
    private long interval = 60 * 60 * 1000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }
}

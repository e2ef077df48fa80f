// Stand-in for Google Play services' fused location layer (com.google.android.gms.location) on
// this machine, which has no Play services: FusedLocationProviderClient hands each request on to
// android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Location updates from the platform's LocationManager. A PRIORITY_HIGH_ACCURACY request listens to
 * the GPS and network providers, a lower priority only to the network provider (those the device
 * has), and each location is delivered as a LocationResult on the given looper. Without location
 * permission the task fails with the platform's SecurityException.
 */
public class FusedLocationProviderClient {
    private static final Map<LocationCallback, Registration> registrations = new HashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        // A second request with the same callback replaces the first, as with the real client.
        removeLocationUpdates(callback);
        Registration registration = new Registration(locationManager);
        try {
            for (String provider : providersFor(request.getPriority())) {
                LocationListener listener = location -> callback.onLocationResult(
                        new LocationResult(Collections.singletonList(location)));
                registration.listeners.add(listener);
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, looper);
            }
        } catch (SecurityException e) {
            registration.remove();
            return Tasks.forException(e);
        }
        synchronized (registrations) {
            registrations.put(callback, registration);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Registration registration;
        synchronized (registrations) {
            registration = registrations.remove(callback);
        }
        if (registration != null) {
            registration.remove();
        }
        return Tasks.forResult(null);
    }

    private List<String> providersFor(int priority) {
        List<String> providers = new ArrayList<>(locationManager.getAllProviders());
        List<String> wanted = priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                : Collections.singletonList(LocationManager.NETWORK_PROVIDER);
        providers.retainAll(wanted);
        return providers;
    }

    private static final class Registration {
        final LocationManager locationManager;
        final List<LocationListener> listeners = new ArrayList<>();

        Registration(LocationManager locationManager) {
            this.locationManager = locationManager;
        }

        void remove() {
            for (LocationListener listener : listeners) {
                locationManager.removeUpdates(listener);
            }
        }
    }
}

// Stand-in for Google Play services' fused location provider (the Google Play services program is
// not on these devices): hands on to Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<LocationCallback, List<LocationServices.Updates>> registrations = new HashMap<>();

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = LocationServices.locationManager(context);
    }

    /** The newest last-known location of the device's providers; null when there is none. */
    public Task<Location> getLastLocation() {
        return Tasks.forResult(LocationServices.lastLocation(manager));
    }

    /** Updates from each provider of the request, on the looper given (the main one for null). */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        List<LocationServices.Updates> listeners = new ArrayList<>();
        try {
            for (String provider : request.providers(manager)) {
                LocationServices.Updates listener = new LocationServices.Updates() {
                    @Override
                    public void onLocationChanged(Location location) {
                        callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
                    }
                };
                manager.requestLocationUpdates(provider, request.minTime(), 0f, listener,
                        looper != null ? looper : Looper.getMainLooper());
                listeners.add(listener);
            }
        } catch (SecurityException e) {
            for (LocationServices.Updates listener : listeners) {
                manager.removeUpdates(listener);
            }
            return Tasks.forException(e);
        }
        synchronized (registrations) {
            registrations.put(callback, listeners);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        List<LocationServices.Updates> listeners;
        synchronized (registrations) {
            listeners = registrations.remove(callback);
        }
        if (listeners != null) {
            for (LocationServices.Updates listener : listeners) {
                manager.removeUpdates(listener);
            }
        }
        return Tasks.forResult(null);
    }
}

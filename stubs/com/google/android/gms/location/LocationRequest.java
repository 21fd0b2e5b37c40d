// Stand-in for Google Play services' LocationRequest: the interval and priority that
// FusedLocationProviderClient hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000L;
    private long fastestInterval = -1L;
    private int priority = 102;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** The least time between two updates, as LocationManager takes it. */
    long minTime() {
        return fastestInterval >= 0 ? fastestInterval : interval;
    }

    /** The providers this request uses: all but the passive one, GPS only for high accuracy. */
    List<String> providers(LocationManager manager) {
        List<String> providers = new ArrayList<>(manager.getAllProviders());
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        if (priority != PRIORITY_HIGH_ACCURACY) {
            providers.remove(LocationManager.GPS_PROVIDER);
        }
        return providers;
    }
}

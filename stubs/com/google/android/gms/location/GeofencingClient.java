// Stand-in for Google Play services' geofencing (the Google Play services program is not on these
// devices): watches the location updates of Android's LocationManager and sends each geofence's
// PendingIntent when the device enters it, exits it or stays inside for its loitering delay.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeofencingClient {
    /** The registered geofences of the process, whichever client added them. */
    private static final List<Fence> fences = new ArrayList<>();
    private static final List<LocationServices.Updates> listeners = new ArrayList<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** The application the geofences belong to; another one (a new process, as each Robolectric test is) starts with none. */
    private static Context owner;

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
        synchronized (GeofencingClient.class) {
            if (owner != this.context) {
                for (Fence fence : fences) {
                    handler.removeCallbacks(fence.dwell);
                }
                fences.clear();
                listeners.clear();
                owner = this.context;
            }
        }
    }

    /** Keeps each geofence with the PendingIntent; one with the same request id is replaced. */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        LocationManager manager = LocationServices.locationManager(context);
        Location location = LocationServices.lastLocation(manager);
        synchronized (GeofencingClient.class) {
            for (Geofence geofence : request.geofences) {
                for (Iterator<Fence> it = fences.iterator(); it.hasNext(); ) {
                    Fence fence = it.next();
                    if (fence.geofence.requestId.equals(geofence.requestId)) {
                        handler.removeCallbacks(fence.dwell);
                        it.remove();
                    }
                }
                Fence fence = new Fence(context, geofence, pendingIntent, request.initialTrigger);
                if (location == null || fence.update(location)) {
                    fences.add(fence);
                }
            }
            listen(manager);
        }
        return Tasks.forResult(null);
    }

    /** Forgets the geofences registered with this PendingIntent. */
    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (GeofencingClient.class) {
            for (Iterator<Fence> it = fences.iterator(); it.hasNext(); ) {
                Fence fence = it.next();
                if (fence.pendingIntent.equals(pendingIntent)) {
                    handler.removeCallbacks(fence.dwell);
                    it.remove();
                }
            }
            listen(LocationServices.locationManager(context));
        }
        return Tasks.forResult(null);
    }

    /** Listens to every provider but the passive one while geofences are kept, and only then. */
    private static void listen(LocationManager manager) {
        if (fences.isEmpty()) {
            for (LocationServices.Updates listener : listeners) {
                manager.removeUpdates(listener);
            }
            listeners.clear();
        } else if (listeners.isEmpty()) {
            for (String provider : manager.getAllProviders()) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    LocationServices.Updates listener = new LocationServices.Updates() {
                        @Override
                        public void onLocationChanged(Location location) {
                            onLocation(location);
                        }
                    };
                    manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
                    listeners.add(listener);
                }
            }
        }
    }

    private static synchronized void onLocation(Location location) {
        for (Iterator<Fence> it = fences.iterator(); it.hasNext(); ) {
            Fence fence = it.next();
            if (!fence.update(location)) {
                handler.removeCallbacks(fence.dwell);
                it.remove();
            }
        }
    }

    /** A registered geofence and what is known of the device against it. */
    private static final class Fence {
        final Context context;
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final long expiry;
        final int initialTrigger;
        /** Whether a location has shown on which side of the circle the device is. */
        boolean known;
        boolean inside;
        final Runnable dwell = new Runnable() {
            @Override
            public void run() {
                synchronized (GeofencingClient.class) {
                    if (fences.contains(Fence.this) && !send(Geofence.GEOFENCE_TRANSITION_DWELL)) {
                        fences.remove(Fence.this);
                    }
                }
            }
        };

        Fence(Context context, Geofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.context = context;
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.expiry = geofence.expirationDuration < 0 ? Long.MAX_VALUE
                    : SystemClock.elapsedRealtime() + geofence.expirationDuration;
            this.initialTrigger = initialTrigger;
        }

        /** Sends the transitions this location makes; false when the geofence is to be dropped. */
        boolean update(Location location) {
            if (SystemClock.elapsedRealtime() >= expiry) {
                return false;
            }
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    geofence.latitude, geofence.longitude, distance);
            boolean nowInside = distance[0] <= geofence.radius;
            boolean sent = true;
            if (!known) {
                if (nowInside) {
                    if ((initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                        sent = send(Geofence.GEOFENCE_TRANSITION_ENTER);
                    }
                    if ((initialTrigger & GeofencingRequest.INITIAL_TRIGGER_DWELL) != 0) {
                        startDwell();
                    }
                }
                known = true;
            } else if (nowInside && !inside) {
                sent = send(Geofence.GEOFENCE_TRANSITION_ENTER);
                startDwell();
            } else if (!nowInside && inside) {
                handler.removeCallbacks(dwell);
                sent = send(Geofence.GEOFENCE_TRANSITION_EXIT);
            }
            inside = nowInside;
            return sent;
        }

        private void startDwell() {
            if ((geofence.transitionTypes & Geofence.GEOFENCE_TRANSITION_DWELL) != 0) {
                handler.postDelayed(dwell, geofence.loiteringDelay);
            }
        }

        /** Sends the transition if the geofence asks for it; false if the PendingIntent is gone. */
        boolean send(int transition) {
            if ((geofence.transitionTypes & transition) == 0) {
                return true;
            }
            try {
                pendingIntent.send(context, 0, new Intent());
                return true;
            } catch (PendingIntent.CanceledException e) {
                return false;
            }
        }
    }
}

// Stand-in for Google Play services' location settings check (the Google Play services program is
// not on these devices): asks Android's LocationManager whether a provider is enabled.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    /**
     * Succeeds while a provider of the requests is enabled; otherwise fails with a
     * ResolvableApiException whose resolution opens the system's location settings.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = LocationServices.locationManager(context);
        for (LocationRequest locationRequest : request.requests) {
            for (String provider : locationRequest.providers(manager)) {
                if (manager.isProviderEnabled(provider)) {
                    return Tasks.forResult(new LocationSettingsResponse());
                }
            }
        }
        PendingIntent resolution = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
        return Tasks.forException(new ResolvableApiException(
                new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off", resolution)));
    }
}

// Stand-in for Google Play services' GeofencingEvent: reads the intent that GeofencingClient
// sends to a geofence's PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;

public class GeofencingEvent {
    static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.stub.ERROR_CODE";

    private final int errorCode;

    private GeofencingEvent(int errorCode) {
        this.errorCode = errorCode;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

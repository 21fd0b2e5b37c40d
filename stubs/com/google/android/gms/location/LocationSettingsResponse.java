// Stand-in for Google Play services' LocationSettingsResponse: the result of a successful
// SettingsClient check.
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}

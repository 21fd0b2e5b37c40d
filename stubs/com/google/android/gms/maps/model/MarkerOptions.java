// Stand-in for Google Play services' maps MarkerOptions (maps are not served here): the builder of
// a marker added to the GoogleMap stand-in; nothing is drawn, so it keeps nothing.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}

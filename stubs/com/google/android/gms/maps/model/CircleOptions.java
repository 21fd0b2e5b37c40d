// Stand-in for Google Play services' maps CircleOptions (maps are not served here): the builder of
// a circle added to the GoogleMap stand-in; nothing is drawn, so it keeps nothing.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }
}

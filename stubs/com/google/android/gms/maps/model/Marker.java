// Stand-in for Google Play services' maps Marker (maps are not served here): what the GoogleMap
// stand-in returns for an added marker; nothing is drawn, so removing it does nothing.
package com.google.android.gms.maps.model;

public final class Marker {
    public Marker() {
    }

    public void remove() {
    }
}

// Stand-in for Google Play services' maps Circle (maps are not served here): what the GoogleMap
// stand-in returns for an added circle; nothing is drawn, so removing it does nothing.
package com.google.android.gms.maps.model;

public final class Circle {
    public Circle() {
    }

    public void remove() {
    }
}

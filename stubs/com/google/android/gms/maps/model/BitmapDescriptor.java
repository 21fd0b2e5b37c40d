// Stand-in for Google Play services' maps BitmapDescriptor (maps are not served here): a marker
// icon; nothing is drawn, so it holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}

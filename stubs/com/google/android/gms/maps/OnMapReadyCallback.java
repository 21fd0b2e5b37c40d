// Stand-in for Google Play services' maps OnMapReadyCallback (maps are not served here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}

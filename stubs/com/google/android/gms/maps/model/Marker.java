// Stand-in for Google Play services' maps Marker (maps are not served here): a marker kept by the
// GoogleMap stand-in until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> shownOn;

    /** A marker of these options, kept in the map's list of markers. */
    public Marker(MarkerOptions options, List<Marker> shownOn) {
        this.options = options;
        this.shownOn = shownOn;
        shownOn.add(this);
    }

    public void remove() {
        shownOn.remove(this);
    }
}

// Stand-in for Google Play services' maps Circle (maps are not served here): a circle kept by the
// GoogleMap stand-in until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final CircleOptions options;
    private final List<Circle> shownOn;

    /** A circle of these options, kept in the map's list of circles. */
    public Circle(CircleOptions options, List<Circle> shownOn) {
        this.options = options;
        this.shownOn = shownOn;
        shownOn.add(this);
    }

    public void remove() {
        shownOn.remove(this);
    }
}

// Stand-in for Google Play services' Geofence: a circle and the transitions GeofencingClient
// watches for.
package com.google.android.gms.location;

public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final long expirationDuration;
    final int loiteringDelay;
    final int transitionTypes;

    Geofence(Builder b) {
        requestId = b.requestId;
        latitude = b.latitude;
        longitude = b.longitude;
        radius = b.radius;
        expirationDuration = b.expirationDuration;
        loiteringDelay = b.loiteringDelay;
        transitionTypes = b.transitionTypes;
    }

    public static final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = NEVER_EXPIRE;
        private int loiteringDelay;
        private int transitionTypes;

        public Builder() {
        }

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            expirationDuration = millis;
            return this;
        }

        public Builder setLoiteringDelay(int millis) {
            loiteringDelay = millis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Builds even when no request id, region or transition types were set, leaving null or
         * zero values; Play services' Builder.build() throws IllegalArgumentException in those
         * cases.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}

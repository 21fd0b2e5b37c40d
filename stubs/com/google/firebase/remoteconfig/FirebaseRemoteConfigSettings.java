// Stand-in for Firebase's FirebaseRemoteConfigSettings (Firebase is not served here), with the
// field and constructor names MainActivity uses: a developer-mode flag.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {
    /** Developer mode. */
    public final boolean a;

    public FirebaseRemoteConfigSettings(Builder builder, byte unused) {
        a = builder.a;
    }

    public static class Builder {
        /** Developer mode. */
        public boolean a;

        public Builder() {
        }
    }
}

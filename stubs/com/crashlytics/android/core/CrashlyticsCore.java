// Stand-in for Crashlytics' core kit (Crashlytics is not served here): what Crashlytics.Builder
// takes; nothing is reported, so it keeps nothing.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
    CrashlyticsCore() {
    }

    public static class Builder {
        public Builder() {
        }

        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}

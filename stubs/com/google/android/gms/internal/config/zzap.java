// Stand-in for Firebase Remote Config's internal charset holder (Firebase is not served here),
// under the name MainActivity uses.
package com.google.android.gms.internal.config;

import java.nio.charset.Charset;

public final class zzap {
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    private zzap() {
    }
}

// Stand-in for Firebase Remote Config's internal fetch client (Firebase is not served here), under
// the name MainActivity uses: it holds the context whose files directory the fetch reads.
package com.google.android.gms.internal.config;

import android.content.Context;

public final class zzv {
    public final Context context;

    public zzv(Context context) {
        this.context = context;
    }
}

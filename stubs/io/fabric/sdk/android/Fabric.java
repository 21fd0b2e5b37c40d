// Stand-in for Fabric (Fabric is not served here): the first call of with makes the one instance,
// as the real one sets up only once; the kits are not kept.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private static Fabric instance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        return instance;
    }
}

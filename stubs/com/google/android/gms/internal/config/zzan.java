// Stand-in for Firebase Remote Config's internal container of default values (Firebase is not
// served here), under the names MainActivity uses: values (UTF-8 bytes) by key, per namespace.
package com.google.android.gms.internal.config;

import java.util.List;
import java.util.Map;

public final class zzan {
    private final Map<String, Map<String, byte[]>> namespaces;

    public zzan(Map<String, Map<String, byte[]>> namespaces, long timestamp, List<byte[]> unused) {
        this.namespaces = namespaces;
    }

    /** Whether the namespace holds values. */
    public boolean zzb(String namespace) {
        Map<String, byte[]> values = namespaces.get(namespace);
        return values != null && !values.isEmpty();
    }

    /** Sets the values of the namespace; null removes them. */
    public void zza(Map<String, byte[]> values, String namespace) {
        if (values == null) {
            namespaces.remove(namespace);
        } else {
            namespaces.put(namespace, values);
        }
    }

    public void setTimestamp(long timestamp) {
    }

    /** The value of the key in the namespace, or null. */
    public byte[] getValue(String key, String namespace) {
        Map<String, byte[]> values = namespaces.get(namespace);
        return values == null ? null : values.get(key);
    }
}

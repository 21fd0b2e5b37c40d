// Stand-in for Firebase Remote Config (Firebase is not served here), with the member names
// MainActivity uses. Its server is what has been published on this machine: the properties file
// firebase_remote_config.properties (UTF-8) in the app's files directory; no file, nothing
// published. Values are kept as UTF-8 bytes; the fetched ones belong to "configns:firebase".
package com.google.firebase.remoteconfig;

import android.content.Context;

import com.google.android.gms.internal.config.zzan;
import com.google.android.gms.internal.config.zzap;
import com.google.android.gms.internal.config.zzv;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class FirebaseRemoteConfig {
    private static final String FILE_NAME = "firebase_remote_config.properties";
    private static final String NAMESPACE = "configns:firebase";

    private static FirebaseRemoteConfig instance;

    /** The default values, per namespace; made by the caller on its first write. */
    public zzan c;
    /** Fetch settings. */
    public final Info d = new Info();
    /** The application context, once FirebaseApp has been initialised. */
    public Context e;
    public final ReadWriteLock f = new ReentrantReadWriteLock();

    private Map<String, byte[]> fetched;
    private Map<String, byte[]> active = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance.e == null && app != null) {
            instance.e = app.getApplicationContext();
        }
        return instance;
    }

    /** Persists the containers: nothing to do, they live in memory only. */
    public void c() {
    }

    /** Fetch: reads the published values; fails without a context or on a read error. */
    public Task<Void> a(long cacheExpirationSeconds, zzv client) {
        if (client.context == null) {
            return Tasks.forException(new IllegalStateException("FirebaseApp is not initialized"));
        }
        File file = new File(client.context.getFilesDir(), FILE_NAME);
        if (!file.exists()) {
            return Tasks.forResult(null);
        }
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), zzap.UTF_8)) {
            properties.load(reader);
        } catch (IOException ex) {
            return Tasks.forException(ex);
        }
        Map<String, byte[]> values = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            values.put(key, properties.getProperty(key).getBytes(zzap.UTF_8));
        }
        f.writeLock().lock();
        try {
            fetched = values;
        } finally {
            f.writeLock().unlock();
        }
        return Tasks.forResult(null);
    }

    /** Activates the fetched values; false if nothing was fetched since the last activation. */
    public boolean b() {
        f.writeLock().lock();
        try {
            if (fetched == null) {
                return false;
            }
            active = fetched;
            fetched = null;
            return true;
        } finally {
            f.writeLock().unlock();
        }
    }

    /** getLong: the active value, else the default; 0 if neither is a number. */
    public long a(String key, String namespace) {
        try {
            return Long.parseLong(b(key, namespace));
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    /** getString: the active value, else the default; "" if there is neither. */
    public String b(String key, String namespace) {
        f.readLock().lock();
        try {
            byte[] value = NAMESPACE.equals(namespace) ? active.get(key) : null;
            if (value == null && c != null) {
                value = c.getValue(key, namespace);
            }
            return value == null ? "" : new String(value, zzap.UTF_8);
        } finally {
            f.readLock().unlock();
        }
    }

    /** Fetch settings: the developer-mode flag. */
    public static final class Info {
        private boolean developerModeEnabled;

        public boolean isDeveloperModeEnabled() {
            return developerModeEnabled;
        }

        public void zza(boolean developerModeEnabled) {
            this.developerModeEnabled = developerModeEnabled;
        }

        /** Forgets the fetch state of the namespace: none is kept here. */
        public void zzd(String namespace) {
        }
    }
}

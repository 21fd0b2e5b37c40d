// Stand-in for Firebase Remote Config (Firebase is not served here), with the members MainActivity
// calls. Its server is what has been published on this machine: the properties file
// firebase_remote_config.properties (UTF-8) in the app's files directory; no file, nothing
// published. Values are kept as UTF-8 bytes; the defaults and the fetched values belong to the
// default namespace, "configns:firebase".
package com.google.firebase.remoteconfig;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class FirebaseRemoteConfig {
    private static final String FILE_NAME = "firebase_remote_config.properties";

    private static FirebaseRemoteConfig instance;

    /** The default values by key; null until setDefaults. */
    private Map<String, byte[]> defaults;
    /** The application context, once FirebaseApp has been initialised. */
    private Context context;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private Map<String, byte[]> fetched;
    private Map<String, byte[]> active = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance.context == null && app != null) {
            instance.context = app.getApplicationContext();
        }
        return instance;
    }

    /** Developer mode only lifts the server's fetch throttling, which this fetch lacks. */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    /** Stores the default values, encoded as UTF-8 bytes; an empty map leaves no defaults. */
    public void setDefaults(Map<String, Object> defaults) {
        Map<String, byte[]> encodedDefaults = new HashMap<>();
        for (String key : defaults.keySet()) {
            Object value = defaults.get(key);
            if (value instanceof byte[]) {
                encodedDefaults.put(key, (byte[]) value);
            } else if (value instanceof String || value instanceof Long || value instanceof Integer
                    || value instanceof Double || value instanceof Float || value instanceof Boolean) {
                // Every other default is stored as UTF-8 text. For example, version code 42
                // becomes the bytes of "42".
                encodedDefaults.put(key, value.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                // Any other type lands here, and so does a null value, because instanceof is
                // false for null.
                throw new IllegalArgumentException("The type of a default value needs to beone of String, Long, Double, Boolean, or byte[].");
            }
        }
        lock.writeLock().lock();
        try {
            this.defaults = encodedDefaults;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Reads the published values; fails without a context or on a read error. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        if (context == null) {
            return Tasks.forException(new IllegalStateException("FirebaseApp is not initialized"));
        }
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (!file.exists()) {
            return Tasks.forResult(null);
        }
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException ex) {
            return Tasks.forException(ex);
        }
        Map<String, byte[]> values = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            values.put(key, properties.getProperty(key).getBytes(StandardCharsets.UTF_8));
        }
        lock.writeLock().lock();
        try {
            fetched = values;
        } finally {
            lock.writeLock().unlock();
        }
        return Tasks.forResult(null);
    }

    /** Activates the fetched values; false if nothing was fetched since the last activation. */
    public boolean activateFetched() {
        lock.writeLock().lock();
        try {
            if (fetched == null) {
                return false;
            }
            active = fetched;
            fetched = null;
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** The active value, else the default; 0 if neither is a number. */
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    /** The active value, else the default; "" if there is neither. */
    public String getString(String key) {
        lock.readLock().lock();
        try {
            byte[] value = active.get(key);
            if (value == null && defaults != null) {
                value = defaults.get(key);
            }
            return value == null ? "" : new String(value, StandardCharsets.UTF_8);
        } finally {
            lock.readLock().unlock();
        }
    }
}

/*
 * A typed key-value store backed by SharedPreferences, using either the default file or a named
 * file opened with MODE_MULTI_PROCESS. Every method is synchronized on the instance. Each write
 * commits synchronously before it returns. The map-based put writes all entries of supported types
 * in a single commit.
 */
package com.meta.mm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public class AndroidPersistentHashTable {
    private final SharedPreferences mPreferences;

    public AndroidPersistentHashTable(final Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public AndroidPersistentHashTable(final Context context, final String preferencesFile) {
        // MODE_MULTI_PROCESS asks the platform to reload the file when another process has changed
        // it.
        this.mPreferences = context.getSharedPreferences(preferencesFile,
                Context.MODE_MULTI_PROCESS);
    }

    public synchronized boolean contains(final String key) {
        return mPreferences.contains(key);
    }

    public synchronized boolean get(final String key, final boolean defaultVal) {
        return mPreferences.getBoolean(key, defaultVal);
    }

    public synchronized String get(final String key, final String defaultVal) {
        return mPreferences.getString(key, defaultVal);
    }

    /**
     * The Long default is unboxed, so passing null throws NullPointerException. An int literal
     * selects the int overload instead, so long defaults need an L suffix.
     */
    public synchronized long get(final String key, final Long defaultVal) {
        return mPreferences.getLong(key, defaultVal);
    }

    public synchronized int get(final String key, final int defaultVal) {
        return mPreferences.getInt(key, defaultVal);
    }

    public synchronized void put(final Map<String, Object> values) {
        final SharedPreferences.Editor editor = mPreferences.edit();

        // Values that are not Boolean, String, Long or Integer, null included, are skipped without
        // error. Each value matches at most one branch.
        for (final String key : values.keySet()) {
            final Object contentValue = values.get(key);

            if (contentValue instanceof Boolean) {
                editor.putBoolean(key, (Boolean) contentValue);
            }

            if (contentValue instanceof String) {
                editor.putString(key, (String) contentValue);
            }

            if (contentValue instanceof Long) {
                editor.putLong(key, (Long) contentValue);
            }

            if (contentValue instanceof Integer) {
                editor.putInt(key, (Integer) contentValue);
            }
        }

        // One blocking commit covers the whole map, so the stored entries change together.
        editor.commit();
    }

    public synchronized void put(final String key, final boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    public synchronized void put(final String key, final Long value) {
        // A null value throws NullPointerException when it is unboxed for putLong.
        mPreferences.edit().putLong(key, value).commit();
    }

    public synchronized void put(final String key, final String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    public synchronized void put(final String key, final int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    /**
     * Removing a key that does not exist still commits, and leaves the stored data unchanged.
     */
    public synchronized void remove(final String key) {
        mPreferences.edit().remove(key).commit();
    }

    /**
     * Clears every key in the backing file, including keys written through other instances that
     * share it.
     */
    public synchronized void reset() {
        mPreferences.edit().clear().commit();
    }
}

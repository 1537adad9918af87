/*
 * Wraps one SharedPreferences file with typed reads and writes, each run inside synchronized on a
 * lock object the caller supplies, so stores that share a lock serialize their access. Each write
 * opens its own editor and calls apply, which updates memory at once and writes to disk in the
 * background. Several writes are therefore separate commits rather than one.
 */
package com.cymezo.photocollector.data;

import android.content.SharedPreferences;

public final class PrefsStore {
    private final SharedPreferences prefs;
    private final Object lock;

    public PrefsStore(SharedPreferences prefs, Object lock) {
        this.prefs = prefs;
        this.lock = lock;
    }

    public final int readInt(String key, int defValue) {
        synchronized (lock) {
            // No <Context.MODE_MULTI_PROCESS> flag here.
            return prefs.getInt(key, defValue);
        }
    }

    public final long readLong(String key, long defValue) {
        synchronized (lock) {
            // No <Context.MODE_MULTI_PROCESS> flag here.
            return prefs.getLong(key, defValue);
        }
    }

    public final String readString(String key, String defValue) {
        synchronized (lock) {
            // No <Context.MODE_MULTI_PROCESS> flag here.
            return prefs.getString(key, defValue);
        }
    }

    public final void clearAll() {
        synchronized (lock) {
            // Removes every key in this preferences file; reads then return their supplied
            // defaults.
            prefs.edit().clear().apply();
        }
    }

    public final void writeInt(String key, int value) {
        synchronized (lock) {
            // No <Context.MODE_MULTI_PROCESS> flag here.
            prefs.edit().putInt(key, value).apply();
        }
    }

    public final void writeLong(String key, long value) {
        synchronized (lock) {
            // No <Context.MODE_MULTI_PROCESS> flag here.
            prefs.edit().putLong(key, value).apply();
        }
    }

    public final void writeString(String key, String value) {
        synchronized (lock) {
            // No <Context.MODE_MULTI_PROCESS> flag here.
            prefs.edit().putString(key, value).apply();
        }
    }
}

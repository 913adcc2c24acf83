/*
 * Wraps one private SharedPreferences file, "app_storage", behind a single eagerly created
 * instance with synchronized string and boolean getters and putters. Each call fetches the
 * preferences again through MyApplication.getAppContext(), so no preferences object is held in a
 * field.
 */
package com.cocos.game.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cocos.game.MyApplication;

/**
 * The app's key-value store over the "app_storage" preferences (the file DeviceIdentityFileStore
 * also reads). Safe from any thread.
 */
public final class SpUtil {
    private static final SpUtil INSTANCE = new SpUtil();

    private SpUtil() {
    }

    public static SpUtil getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return MyApplication.getAppContext().getSharedPreferences("app_storage", Context.MODE_PRIVATE);
    }

    public synchronized String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public synchronized void putString(String key, String value) {
        // apply() queues the disk write and returns at once; a read through the same preferences
        // right after the put already sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    public synchronized boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public synchronized void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}

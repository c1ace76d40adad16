// Stands in for the preferences helper of the maker's tracking library: a named SharedPreferences
// file of the running application.
package com.valtarel.tracker.tracer.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public final class SPUtils {

    private final SharedPreferences mPrefs;

    private SPUtils(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    public static SPUtils getInstance(String name) {
        return new SPUtils(currentApplication().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    public void put(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    // The callers hand no Context: the application is the one of the process's main thread.
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

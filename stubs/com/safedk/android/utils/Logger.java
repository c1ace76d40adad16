package com.safedk.android.utils;

import android.util.Log;

/** Stand-in for SafeDK's Logger: not the real SDK; writes to the Android log. */
public final class Logger {

    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}

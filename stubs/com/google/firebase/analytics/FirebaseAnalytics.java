// Stands in for Google Analytics for Firebase (not rebuilt; nothing goes to a network): it logs
// the events logged.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static final FirebaseAnalytics sInstance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return sInstance;
    }

    /**
     * Event names go unchecked here, unlike Firebase Analytics, which drops an event whose name is
     * invalid.
     */
    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", name + " " + params);
    }
}

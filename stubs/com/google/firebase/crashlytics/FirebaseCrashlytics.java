// Stands in for Firebase Crashlytics (not rebuilt; nothing goes to a network): it logs the
// exceptions recorded.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    /**
     * Never throws here, unlike Crashlytics, which throws when the default FirebaseApp is not
     * initialised.
     */
    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void recordException(Throwable throwable) {
        Log.w("FirebaseCrashlytics", "recorded", throwable);
    }
}

// Stands in for Firebase Crashlytics (not rebuilt; nothing goes to a network): it keeps and logs
// the exceptions recorded.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    private final List<Throwable> mRecorded = Collections.synchronizedList(new ArrayList<>());

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void recordException(Throwable throwable) {
        mRecorded.add(throwable);
        Log.w("FirebaseCrashlytics", "recorded", throwable);
    }

    public List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(mRecorded);
    }
}

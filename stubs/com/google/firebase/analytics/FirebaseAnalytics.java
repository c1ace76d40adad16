// Stands in for Google Analytics for Firebase (not rebuilt; nothing goes to a network): it keeps
// and logs the events logged.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {

    private static final FirebaseAnalytics sInstance = new FirebaseAnalytics();

    private final List<Pair<String, Bundle>> mEvents = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return sInstance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        mEvents.add(Pair.create(name, params));
        Log.d("FirebaseAnalytics", name + " " + params);
    }

    public synchronized List<Pair<String, Bundle>> getLoggedEvents() {
        return new ArrayList<>(mEvents);
    }
}

// Stands in for the AppsFlyer SDK (the API before 6.0; not rebuilt, nothing goes to a network):
// it keeps and logs the events tracked.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    private final List<Pair<String, Map<String, Object>>> mEvents = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    /** Starts tracking the app's sessions: logged, nothing is sent. */
    public void startTracking(Application application) {
        Log.d("AppsFlyerLib", "startTracking " + application.getPackageName());
    }

    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        mEvents.add(Pair.create(eventName, eventValues == null ? null : new HashMap<>(eventValues)));
        Log.d("AppsFlyerLib", eventName + " " + eventValues);
    }

    public synchronized List<Pair<String, Map<String, Object>>> getTrackedEvents() {
        return new ArrayList<>(mEvents);
    }
}

// Stands in for the AppsFlyer SDK (the API before 6.0; not rebuilt, nothing goes to a network):
// it logs the events tracked.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Both calls only log here, whereas AppsFlyer's SDK sends them to its servers.
 */
public class AppsFlyerLib {

    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    /** Starts tracking the app's sessions: logged, nothing is sent. */
    public void startTracking(Application application) {
        Log.d("AppsFlyerLib", "startTracking " + application.getPackageName());
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d("AppsFlyerLib", eventName + " " + eventValues);
    }
}

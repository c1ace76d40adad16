package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for the AppLovin SDK's AppLovinAdService (before MAX): not the real SDK; nothing goes to
 * a network. A load hands its listener, on the main looper, an ad of the zone asked for, or
 * ERROR_NO_ZONE_ID when no zone id was given.
 */
public final class AppLovinAdService {

    /** The error code a load reports when no zone id was given. */
    public static final int ERROR_NO_ZONE_ID = -1;

    AppLovinAdService() {
    }

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(zoneId)) {
                listener.failedToReceiveAd(ERROR_NO_ZONE_ID);
            } else {
                // Any zone id fills here, whereas the AppLovin SDK fetches ads from its servers.
                listener.adReceived(new AppLovinAd(zoneId));
            }
        });
    }
}

// Stand-in for the maker's ad-quality library (com.gardavio.metis), which no registry serves:
// a small working replacement written from armada's calls.
package com.gardavio.metis.quality.domestic;

import android.os.SystemClock;

import com.gardavio.metis.quality.model.AdRequestStateMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Records ad requests and their fills.
 */
public final class MetisRecord {

    private static final Map<String, Integer> fetchCounts = new HashMap<>();

    private MetisRecord() {
    }

    public static AdRequestStateMessage createRequest(String version, int adId, int sspId, String placementId,
                                                      String typeName, int count) {
        AdRequestStateMessage message = new AdRequestStateMessage();
        message.version = version;
        message.adId = adId;
        message.sspId = sspId;
        message.placementId = placementId;
        message.typeName = typeName;
        message.requestCount = count;
        message.requestAdTime = System.currentTimeMillis();
        message.requestAdElapsedTime = SystemClock.elapsedRealtime();
        return message;
    }

    /** One request sent to the network of sspId. */
    public static synchronized void onSingleAdFetch(int sspId, String placementId) {
        String key = sspId + "/" + placementId;
        Integer count = fetchCounts.get(key);
        fetchCounts.put(key, count == null ? 1 : count + 1);
    }

    public static void onAdFilled(AdRequestStateMessage message, int filled, int code, String reason) {
        if (message == null) {
            return;
        }
        message.filledCount = filled;
        message.resultCode = code;
        message.reason = reason;
        if (filled > 0) {
            message.filledAdTime = System.currentTimeMillis();
        }
    }
}

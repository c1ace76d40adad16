// Stands in for the automatic tracking of the maker's tracking library: ad events go to the
// Tracer, under the gesture and page that led to them.
package com.valtarel.tracker.tracer;

public final class AutoTrack {

    public static void onADEvent(String event, String adType, String more, String source) {
        Tracer.getInstance().traceEvent(event, "adType=" + adType + " more=" + more + " source=" + source);
    }
}

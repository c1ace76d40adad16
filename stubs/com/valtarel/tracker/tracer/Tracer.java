// Stands in for the tracer of the maker's tracking library: the user's trail through the app. Each
// traced gesture (a click, see com.nip.j.ClickAspect) raises the gesture id and sets the page it
// was made on; traced events are logged under the current gesture and page.
package com.valtarel.tracker.tracer;

import android.util.Log;

public class Tracer {

    private static final String TAG = "Tracer";

    private static volatile Tracer sInstance;

    private long mGesId;
    private String mPageId;

    /** Whether tracing has begun: a gesture or an event has been traced. */
    public static boolean isInitialized() {
        return sInstance != null;
    }

    public static Tracer getInstance() {
        if (sInstance == null) {
            synchronized (Tracer.class) {
                if (sInstance == null) {
                    sInstance = new Tracer();
                }
            }
        }
        return sInstance;
    }

    public synchronized long peekGesId() {
        return mGesId;
    }

    /** The page of the current gesture; null before the first. */
    public synchronized String peekPageId() {
        return mPageId;
    }

    public synchronized void traceGesture(String pageId) {
        mGesId++;
        mPageId = pageId;
    }

    public synchronized void traceEvent(String event, String detail) {
        Log.d(TAG, event + " " + detail + " gesture=" + mGesId + " page=" + mPageId);
    }
}

// Stands in for the performance monitor of the maker's libraries: while the app is in the
// foreground, every main-thread message that runs longer than LAG_MILLIS is logged as a lag.
package com.space.common.performance;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Printer;

public class MonitorCompat {

    private static final String TAG = "MonitorCompat";
    private static final long LAG_MILLIS = 500;

    private static final MonitorCompat sInstance = new MonitorCompat();

    // The looper prints ">>>>> Dispatching ..." before a message and "<<<<< Finished ..." after it.
    private final Printer mLagPrinter = new Printer() {
        private long mStart;

        @Override
        public void println(String line) {
            if (line.startsWith(">")) {
                mStart = SystemClock.uptimeMillis();
            } else if (mStart > 0) {
                long took = SystemClock.uptimeMillis() - mStart;
                if (took > LAG_MILLIS) {
                    Log.w(TAG, "main thread lag of " + took + " ms: " + line);
                }
                mStart = 0;
            }
        }
    };

    public static MonitorCompat get() {
        return sInstance;
    }

    public void monitorAppLagOnResume() {
        Looper.getMainLooper().setMessageLogging(mLagPrinter);
    }

    public void monitorAppLagOnPause() {
        Looper.getMainLooper().setMessageLogging(null);
    }
}

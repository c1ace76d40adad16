/*
 * Keeps a count of caught exceptions for the whole process, and gives the process id for reports.
 */
package com.gardavio.android.armada.impl;

import android.os.Process;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the exceptions armada caught in this process; reported with impressions and clicks.
 */
public final class ExceptionTrack {

    /**
     * Atomic so threads catching at the same time never lose an increment.
     */
    private static final AtomicInteger caughtExceptions = new AtomicInteger();

    private ExceptionTrack() {
    }

    public static int getProcessId() {
        return Process.myPid();
    }

    public static int getCaughtExceptionCount() {
        return caughtExceptions.get();
    }

    public static void onCaught(Throwable throwable) {
        // Only the count is kept; the throwable itself is not stored.
        caughtExceptions.incrementAndGet();
    }
}

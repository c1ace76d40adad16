/*
 * A reusable record of a moment in the app's life, created or refreshed only through
 * createOrReset.
 */
package com.dorvitec.business.func.apptracer

import android.os.SystemClock

/**
 * A moment of the app's session (entering the foreground or the background, a new session) and the
 * activity it happened on.
 */
class ActivityTimePoint private constructor() {

    /**
     * Both clocks are kept: elapsedRealtime measures durations that wall-clock changes don't
     * affect, and timeStamp gives the wall time.
     */
    var elapsedRealtime = 0L
        private set
    var timeStamp = 0L
        private set
    var activityName: String? = null
        private set

    companion object {
        /** [point], or a new one, set to now and [activityName]. */
        fun createOrReset(point: ActivityTimePoint?, activityName: String?): ActivityTimePoint =
            (point ?: ActivityTimePoint()).apply {
                elapsedRealtime = SystemClock.elapsedRealtime()
                timeStamp = System.currentTimeMillis()
                this.activityName = activityName
            }
    }
}

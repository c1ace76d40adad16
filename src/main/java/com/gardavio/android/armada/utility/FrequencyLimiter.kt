/*
 * Keeps per-name success and failure counts and a block timestamp in private SharedPreferences.
 * The counts are used to refuse further successes once successes run too far ahead of failures.
 * isAllowed compares the two counts, and recordSuccess consults it before counting. Both record
 * methods trim the counts first, then re-read and increment them. Once a name has been denied for
 * windowMillis, a later denied check clears its counts. getInstance returns one shared instance.
 */
package com.gardavio.android.armada.utility

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.torrevio.slice.cut.asmr.StringFog
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * Limiter has the ability of marking the fail action and success action.
 * If the success count exceeds the failure count by a certain threshold,
 * it stops successors from reaching the protected block.
 */
class FrequencyLimiter private constructor(context: Context) {
    /**
     * Check that if the frequency is allowed
     */
    fun isAllowed(name: String): Boolean {
        val success = getSuccessCount(name)
        val failure = getFailureCount(name)
        // Denies when successes lead failures by maxDifference or more. For example, 5 successes
        // and 2 failures give 3 >= 3, so the result is false.
        return if (success - failure >= maxDifference) {
            if (DEBUG) Log.i(TAG, StringFog.decrypt("") + name)
            var ts = getTimestamp(name)
            val now = System.currentTimeMillis()
            // Once the stored stamp is at least windowMillis old, both counts go to zero and the
            // window restarts at now. This call still returns false.
            if (ts > 0L && (now - ts) >= windowMillis) {
                // time's up, clear out
                setSuccessCount(name, 0)
                setFailureCount(name, 0)
                ts = now
                setTimestamp(name, ts)
            }
            // A zero stamp means none has been written yet, so the first denied check starts the
            // window.
            if (ts <= 0L) {
                setTimestamp(name, now)
            }
            false
        } else {
            if (DEBUG) Log.i(
                TAG,
                StringFog.decrypt("") + name + StringFog.decrypt("") + success + StringFog.decrypt("") + failure
            )
            true
        }
    }

    @VisibleForTesting
    fun getTimestamp(name: String): Long =
        prefs.getLong(timestampKey(name), 0)

    @VisibleForTesting
    fun setTimestamp(name: String, value: Long) {
        // commit writes synchronously, so a following read sees the new value.
        prefs.edit()
            .putLong(timestampKey(name), value)
            .commit()
    }

    /**
     * Lowers both counts by resetStep when the smaller one reaches resetThreshold. This bounds the
     * stored numbers and keeps their difference. For example, 130 and 100 become 60 and 30.
     */
    private fun trimCounts(name: String, success: Int, failure: Int) {
        val reachedThreshold = min(success, failure)
        if (DEBUG) Log.i(TAG, StringFog.decrypt("") + success + StringFog.decrypt("") + failure)
        if (reachedThreshold >= resetThreshold) {
            setSuccessCount(name, success - resetStep)
            setFailureCount(name, failure - resetStep)
        }
    }

    /**
     * Record the failure
     */
    fun recordFailure(name: String) {
        val success = getSuccessCount(name)
        val failure = getFailureCount(name)
        if (DEBUG) Log.i(
            TAG,
            StringFog.decrypt("") + name + StringFog.decrypt("") + success + StringFog.decrypt("") + failure
        )

        trimCounts(name, success, failure)

        // Re-reads the count because trimCounts may have lowered it. Adding to the earlier local
        // value would undo the trim.
        setFailureCount(name, getFailureCount(name) + 1)
    }

    /**
     * Record the success
     */
    fun recordSuccess(name: String) {
        val success = getSuccessCount(name)
        val failure = getFailureCount(name)
        if (DEBUG) Log.i(
            TAG,
            StringFog.decrypt("") + name + StringFog.decrypt("") + success + StringFog.decrypt("") + failure
        )

        // A success recorded while denied is dropped. This call can also clear expired counts and
        // restamp the window.
        if (!isAllowed(name)) return

        trimCounts(name, success, failure)

        // Re-reads after trimming for the same reason as in recordFailure.
        setSuccessCount(name, getSuccessCount(name) + 1)
    }

    @VisibleForTesting
    fun getSuccessCount(name: String): Int =
        prefs.getInt(successKey(name), defaultValue)

    @VisibleForTesting
    fun setSuccessCount(name: String, value: Int) {
        val key = successKey(name)
        if (DEBUG) Log.i(TAG, StringFog.decrypt("") + key + StringFog.decrypt("") + value)
        prefs.edit()
            .putInt(key, value)
            .commit()
    }

    @VisibleForTesting
    fun getFailureCount(name: String): Int =
        prefs.getInt(failureKey(name), defaultValue)

    @VisibleForTesting
    fun setFailureCount(name: String, value: Int) {
        val key = failureKey(name)
        if (DEBUG) Log.i(TAG, StringFog.decrypt("") + key + StringFog.decrypt("") + value)
        prefs.edit()
            .putInt(key, value)
            .commit()
    }

    /**
     * Built from the application context, so the held preferences do not keep the caller's
     * Context.
     */
    private val prefs: SharedPreferences =
        context.applicationContext
            .getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    companion object {
        private const val DEBUG = false

        private var instance: FrequencyLimiter? = null

        private var prefsName = StringFog.decrypt("")

        @JvmField
        val NAME: String = StringFog.decrypt("")

        private const val defaultValue = 0 // default count value is 0
        private var timestampSuffix = StringFog.decrypt("")
        private var successSuffix = StringFog.decrypt("")
        private var failureSuffix = StringFog.decrypt("")

        private val TAG: String = FrequencyLimiter::class.java.simpleName

        // The rolling window defines how often counts get reduced
        private var resetThreshold = 100 // smaller of both counts that starts trimming
        private var resetStep = 70 // reset step count, should higher than allowed difference
        private var maxDifference = 3 // threshold to allow frequency
        private val windowMillis = TimeUnit.DAYS.toMillis(3) // clear counts after 3 days of being blocked

        // Checks twice around a class-level lock so only one instance is built. The first caller's
        // context is used, and later contexts are ignored.
        @JvmStatic
        fun getInstance(context: Context): FrequencyLimiter {
            if (instance == null) {
                synchronized(FrequencyLimiter::class.java) {
                    if (instance == null) {
                        instance = FrequencyLimiter(context)
                    }
                }
            }
            return instance!!
        }

        // Each name maps to separate keys for success, failure and timestamp, formed by appending
        // a fixed suffix.
        private fun successKey(name: String) =
            name + successSuffix

        private fun failureKey(name: String) =
            name + failureSuffix

        private fun timestampKey(name: String) =
            name + timestampSuffix
    }
}

/*
 * Records each event at once and keeps per-name counts for the current hour. A summary of an hour
 * is sent only when an event of a later hour arrives.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist

/**
 * Counts Fluyt's data points by name, hour by hour: the first one of a new hour also records the
 * counts of the hour before, as one data point.
 */
class HourlyDP {

    /**
     * The current hour as an index since the epoch. It is -1 until the first count.
     */
    private var hour = -1L
    private val counts = HashMap<String, Any>()

    /** Records [event] through [assist] and counts it in its hour. */
    fun record(assist: IFluytAssist, event: String, params: Map<String, Any>) {
        assist.record(event, params)
        // The summary follows the event that opened the new hour, and it is sent once per change
        // of hour.
        count(event)?.let { assist.record(EVENT, it) }
    }

    @Synchronized
    private fun count(event: String): Map<String, Any>? {
        // Whole hours since the epoch. For example, 7,200,000 ms gives 2.
        val now = System.currentTimeMillis() / HOUR_MS
        var last: HashMap<String, Any>? = null
        if (now != hour) {
            if (counts.isNotEmpty()) {
                last = HashMap(counts)
                // The summary carries the start of its hour in ms. For example, hour 2 gives
                // 7,200,000.
                last[KEY_HOUR] = hour * HOUR_MS
                counts.clear()
            }
            hour = now
        }
        // Counts are stored as Int in a map of Any, so a new name reads as 0.
        counts[event] = (counts[event] as? Int ?: 0) + 1
        return last
    }

    companion object {
        const val EVENT = "fluyt_hourly_dp"
        const val KEY_HOUR = "fluyt_hour"
        private const val HOUR_MS = 3_600_000L
    }
}

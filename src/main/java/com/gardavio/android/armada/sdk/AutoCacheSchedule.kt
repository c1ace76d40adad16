/*
 * Holds an auto-cache flag, a limit, and a list of daily TimeWindows sorted by start time. The
 * list is built from either a test config or an AdConfig. Both constructors parse each interval
 * spec, drop specs that throw, and sort, so the lookups can scan in order. The lookups return
 * window bounds in epoch millis for the current day from TimeUtils, not for the day of timeMillis.
 * When every window has passed, they return the first window moved one day later.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.api.TestAutoCacheConfig
import com.gardavio.android.armada.http.AdConfig
import com.torrevio.slice.cut.asmr.StringFog
import java.util.concurrent.TimeUnit

class AutoCacheSchedule {
    var autoCache = false
    var limit = 0
    private val windows = ArrayList<TimeWindow>()

    constructor(config: TestAutoCacheConfig) {
        autoCache = config.autoCache
        config.intervals?.let {
            for (i in it) {
                try {
                    windows.add(TimeWindow(i))
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            windows.sort()
        }

        limit = config.limit
    }

    constructor(adConfig: AdConfig) {
        autoCache = adConfig.autoCache
        adConfig.rbTime?.let {
            // rbTime is split into window specs, and trailing empty pieces are discarded.
            for (i in it.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }) {
                try {
                    windows.add(TimeWindow(i))
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            windows.sort()
        }

        // limit stays 0 when rbLimit is null, empty, or not a number.
        adConfig.rbLimit?.let {
            if (it.isNotEmpty()) {
                try {
                    limit = it.toInt()
                } catch (ex: NumberFormatException) {
                    ex.printStackTrace()
                }
            }

        }
    }

    /**
     * @return an array of size 2, including [startMillis, endMillis]
     */
    fun findWindowOrNext(timeMillis: Long): LongArray? {
        if (windows.isEmpty()) {
            return null
        }

        // The scan relies on the sort: the earliest window that has not started, or that contains
        // the time, wins.
        var timeWindow: TimeWindow? = null

        val times = LongArray(2)

        for (current in windows) {
            if (current.isBeforeStart(timeMillis)) {
                timeWindow = current
                times[0] = timeWindow.getStartMillis()
                times[1] = timeWindow.getEndMillis()
                break
            } else if (current.isInWindow(timeMillis)) {
                timeWindow = current
                times[0] = timeMillis
                times[1] = timeWindow.getEndMillis()
                break
            }
        }

        // A time after every window falls through. For example, 23:00 with windows 10-12 and 18-20
        // gives [10:00, 12:00] plus one day.
        if (timeWindow == null) {
            timeWindow = windows[0]
            val oneDay = TimeUnit.DAYS.toMillis(1)
            times[0] = timeWindow.getStartMillis() + oneDay
            times[1] = timeWindow.getEndMillis() + oneDay
        }

        return times
    }

    /**
     * @return an array of size 2, including [startMillis, endMillis]
     */
    fun findWindowContaining(timeMillis: Long): LongArray? {
        if (windows.isEmpty()) {
            return null
        }

        var timeWindow: TimeWindow? = null
        val times = LongArray(2)

        for (current in windows) {
            // Unlike findWindowOrNext, a containing window keeps its full start. So 11:00 in
            // 10:00-12:00 gives [10:00, 12:00], with a start before timeMillis.
            if (current.isInWindow(timeMillis) || current.isBeforeStart(timeMillis)) {
                timeWindow = current
                times[0] = timeWindow.getStartMillis()
                times[1] = timeWindow.getEndMillis()
                break
            }
        }

        if (timeWindow == null) {
            timeWindow = windows[0]
            val oneDay = TimeUnit.DAYS.toMillis(1)
            times[0] = timeWindow.getStartMillis() + oneDay
            times[1] = timeWindow.getEndMillis() + oneDay
        }

        return times
    }
}

/*
 * Parses a daily window spec into start and end hours and minutes, and tests times of day against
 * it using the default zone's raw offset. The spec must split into two parts, each split into hour
 * and minute; otherwise construction throws. getStartMillis and getEndMillis place the window on
 * the current day from TimeUtils. isInWindow and isBeforeStart compare only the time of day.
 * compareTo orders windows by start time.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.utility.TimeUtils
import com.torrevio.slice.cut.asmr.StringFog
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class TimeWindow @Throws(IllegalArgumentException::class) constructor(private val rawSpec: String) : Comparable<TimeWindow> {

    private val startHour: Int
    private val startMinute: Int
    private val endHour: Int
    private val endMinute: Int

    init {
        val times = rawSpec.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }
        // A non-numeric field makes parseInt throw NumberFormatException, which is an
        // IllegalArgumentException, as @Throws declares.
        if (times.size != 2) {
            throw IllegalArgumentException(StringFog.decrypt(""))
        }
        val startTimes = times[0].split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }
        val endTimes = times[1].split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }
        if (startTimes.size != 2 || endTimes.size != 2) {
            throw IllegalArgumentException(StringFog.decrypt(""))
        }
        startHour = Integer.parseInt(startTimes[0])
        startMinute = Integer.parseInt(startTimes[1])
        endHour = Integer.parseInt(endTimes[0])
        endMinute = Integer.parseInt(endTimes[1])
    }

    fun getStartMillis(): Long {
        val currentTimeMillis = TimeUtils.currentTimeMillis()
        val currentTimeMillisWithTimeZone = currentTimeMillis + TimeZone.getDefault().rawOffset
        // Adding the raw offset, cutting to a whole day and removing the offset again gives local
        // midnight. The window's hour and minute are then added, so 09:30 adds 34,200,000 ms.
        // rawOffset ignores daylight saving.
        val startTimeMillis = currentTimeMillisWithTimeZone - currentTimeMillisWithTimeZone % TimeUnit.DAYS.toMillis(1) + startHour * TimeUnit.HOURS.toMillis(1) + startMinute * TimeUnit.MINUTES.toMillis(1)
        return startTimeMillis - TimeZone.getDefault().rawOffset
    }

    fun getEndMillis(): Long {
        val currentTimeMillis = TimeUtils.currentTimeMillis()
        val currentTimeMillisWithTimeZone = currentTimeMillis + TimeZone.getDefault().rawOffset
        // Same calculation as getStartMillis, but using the end hour and minute.
        val startTimeMillis = currentTimeMillisWithTimeZone - currentTimeMillisWithTimeZone % TimeUnit.DAYS.toMillis(1) + endHour * TimeUnit.HOURS.toMillis(1) + endMinute * TimeUnit.MINUTES.toMillis(1)
        return startTimeMillis - TimeZone.getDefault().rawOffset
    }

    fun isInWindow(timeMillisWithoutTimeZone: Long): Boolean {
        val timeMillis = timeMillisWithoutTimeZone + TimeZone.getDefault().rawOffset
        val hour = (timeMillis / TimeUnit.HOURS.toMillis(1) % 24).toInt()
        val minute = (timeMillis / TimeUnit.MINUTES.toMillis(1) % 60).toInt()

        // Compares minutes of the day over a half-open range. 10:00-12:00 holds 11:59 but not
        // 12:00, and a window whose end is not after its start holds nothing.
        return hour * 60 + minute in (startHour * 60 + startMinute) until (endHour * 60 + endMinute)
    }

    fun isBeforeStart(timeMillisWithoutTimeZone: Long): Boolean {
        val timeMillis = timeMillisWithoutTimeZone + TimeZone.getDefault().rawOffset
        val hour = (timeMillis / TimeUnit.HOURS.toMillis(1) % 24).toInt()
        val minute = (timeMillis / TimeUnit.MINUTES.toMillis(1) % 60).toInt()

        // A time after the window's end is neither before the start nor inside the window; that is
        // the case the schedule's fallback handles.
        return hour < startHour || hour == startHour && minute < startMinute
    }

    override fun compareTo(other: TimeWindow): Int {
        // Returns the difference in minutes of the day between the two starts, so windows sort by
        // start time.
        return startHour * 60 + startMinute - (other.startHour * 60 + other.startMinute)
    }

    /**
     * Returns the spec exactly as it was passed in.
     */
    override fun toString(): String {
        return rawSpec
    }
}

/*
 * Keeps one "<day>,<count>" record per space. Records are read from the settings first and from
 * memory second. Because the day stamp is part of the record, a count from another day reads as 0,
 * so counting starts again each day. increment writes both stores.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.utility.TimeUtils
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap

/**
 * Counts the auto-cache loads of each space on the current day; kept in the settings when there are
 * any, as "<day>,<count>".
 */
class RetryTracker {

    private val counts = ConcurrentHashMap<Int, String>()

    fun getCount(space: Int): Int {
        // The settings record wins. The in-memory map is used only when there are no settings or
        // they hold no record for the space.
        val record = (ArmadaManager.sSettings?.getAutoCacheRecord(space) ?: counts[space]) ?: return 0
        val parts = record.split(",")
        // A malformed record, or one stamped with a different day, counts as 0.
        if (parts.size != 2 || parts[0] != today()) {
            return 0
        }
        // A count that isn't a number also reads as 0.
        return parts[1].toIntOrNull() ?: 0
    }

    fun increment(space: Int) {
        val record = today() + "," + (getCount(space) + 1)
        counts[space] = record
        ArmadaManager.sSettings?.setAutoCacheRecord(space, record)
    }

    private fun today(): String {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = TimeUtils.now()
        // Year times 1000 plus day of year, in the default time zone. The day is at most 366, so
        // stamps never collide; day 45 gives a stamp ending in "045".
        return (calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR)).toString()
    }
}

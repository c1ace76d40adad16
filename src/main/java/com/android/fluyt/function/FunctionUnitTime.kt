/*
 * Represents an hour and minute of the day, parsed from text and ordered by hour, then minute. The
 * fields start at the marker -1. When parseTime finds the separator, it either sets both fields in
 * the ranges 0–23 and 0–59 or resets both to -1. isValidTime treats any -1 as unset.
 */
package com.android.fluyt.function

import android.text.TextUtils
import com.android.fluyt.utils.TLog
import com.torrevio.slice.cut.asmr.StringFog

class FunctionUnitTime {

    internal var mHour: Int = INVALID_VALUE
    internal var mMinute: Int = INVALID_VALUE

    fun isValidTime(): Boolean {
        return mHour != INVALID_VALUE && mMinute != INVALID_VALUE
    }

    fun parseTime(timeStr: String): Boolean {
        if (TextUtils.isEmpty(timeStr)) {
            return false
        }
        val index = timeStr.indexOf(SEPARATOR)
        if (index != -1 && index + 1 <= timeStr.length) {
            val hourStr = timeStr.substring(0, index)
            val minuteStr = timeStr.substring(index + 1)
            // The hour is assigned before the minute is parsed, so a bad minute would leave only
            // the hour changed; the catch resets both.
            try {
                mHour = hourStr.toInt()
                mMinute = minuteStr.toInt()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
                mHour = INVALID_VALUE
                mMinute = INVALID_VALUE
            }

        }

        // The range check rejects out-of-range values such as hour 24 or minute 60 by resetting
        // both fields and returning false, while hour 7 and minute 5 are kept.
        return if (mHour == INVALID_VALUE) {
            mHour = INVALID_VALUE
            mMinute = INVALID_VALUE
            false
        } else if (mMinute == INVALID_VALUE
            || mHour < 0 || mMinute < 0
            || mHour >= 24 || mMinute >= 60
        ) {
            mHour = INVALID_VALUE
            mMinute = INVALID_VALUE
            false
        } else {
            true
        }
    }

    override fun toString(): String {
        return if (TLog.DBG) "$mHour$SEPARATOR$mMinute" else ""
    }

    fun after(time: FunctionUnitTime?): Boolean {
        time ?: return false
        // True when this time equals or is later than the argument: a greater hour wins outright,
        // and an equal hour needs an equal or greater minute. For example, 10 h 30 is after 10 h
        // 15, and 10 h 15 is after itself.
        return mHour > time.mHour || mHour >= time.mHour && mMinute >= time.mMinute
    }

    companion object {
        private var SEPARATOR: String = StringFog.decrypt("")
        private var INVALID_VALUE = -1
    }
}

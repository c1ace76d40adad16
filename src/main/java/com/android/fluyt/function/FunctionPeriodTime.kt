/*
 * Holds a daily time window as two FunctionUnitTime bounds parsed from one string, and checks
 * whether a given time falls inside it. The bounds start at 0 h 00 and 23 h 59 until parseTime
 * overwrites them.
 */
package com.android.fluyt.function

import android.text.TextUtils
import com.android.fluyt.utils.TLog
import com.torrevio.slice.cut.asmr.StringFog

class FunctionPeriodTime {

    private val mStartTime = FunctionUnitTime().also { it.mHour = 0; it.mMinute = 0 }
    private val mEndTime = FunctionUnitTime().also { it.mHour = 23; it.mMinute = 59 }
    var timeSource: String? = null
        private set

    /**
     * The end must not be earlier than the start, so a window from 22 h 00 to 2 h 00 is rejected.
     */
    internal fun isValidTime(): Boolean = mStartTime.isValidTime() && mEndTime.isValidTime() && mEndTime.after(mStartTime)

    fun parseTime(timeStr: String): Boolean {
        // The raw string is kept even when parsing fails.
        timeSource = timeStr
        if (TextUtils.isEmpty(timeStr)) {
            return false
        }
        val index = timeStr.indexOf(TIME_SEPARATOR)
        // Only the first separator splits the text; everything after it goes to the end bound.
        if (index != -1 && index + 1 <= timeStr.length) {
            val startResult = mStartTime.parseTime(timeStr.substring(0, index))
            // Both bounds are parsed before the results are combined, and any bound that fails
            // resets itself to invalid.
            val endResult = mEndTime.parseTime(timeStr.substring(index + 1))
            return startResult && endResult
        }

        return false

    }

    override fun toString(): String {
        return if (TLog.DBG) "$mStartTime-$mEndTime" else ""
    }

    internal fun isInPeriodTime(time: FunctionUnitTime?): Boolean {
        time ?: return false
        // Both ends count because after compares with >=; in a window from 9 h 00 to 17 h 00, both
        // 9 h 00 and 17 h 00 are inside.
        return isValidTime() && time.after(mStartTime) && mEndTime.after(time)
    }

    companion object {

        private var TIME_SEPARATOR: String = StringFog.decrypt("")
    }
}

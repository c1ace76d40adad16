/*
 * Holds one display rule parsed from a JSON object and answers whether a given moment falls inside
 * it. parseJson fills the interval in seconds, the daily show limit, the allowed weekdays and a
 * list of FunctionPeriodTime periods. isShowable turns a millisecond timestamp into an hour and
 * minute, matches that against the periods, and then checks the weekday. The Calendar and
 * FunctionUnitTime used for this conversion live in the companion object, so every instance writes
 * to the same two objects on each check.
 */
package com.android.fluyt.function

import android.text.TextUtils
import androidx.annotation.IntRange
import com.android.fluyt.utils.TLog
import com.torrevio.slice.cut.asmr.StringFog
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import java.util.concurrent.TimeUnit

class FunctionConfig {

    /**
     * 间隔
     */
    private var interval: Long = 0

    /**
     * 支持的星期
     */
    private val weekDays = HashSet<Int>()

    /**
     * 每日上限
     */
    var dailyLimit: Int = 0
        get() = if (field == INVALID_VALUE) {
            Int.MAX_VALUE
        } else field
        private set

    /**
     * 支持时间段
     */
    private val mTimes = ArrayList<FunctionPeriodTime>()

    val intervalToMillis: Long
        get() = if (interval == INVALID_VALUE.toLong()) {
            0
        } else TimeUnit.SECONDS.toMillis(interval)

    fun parseJson(json: JSONObject?) {
        if (json == null) {
            return
        }
        interval = json.optInt(KEY_INTERVAL).toLong()
        json.optString(KEY_SUPPORT_WEEKDAY)
        val appListArr = json.optJSONArray(KEY_APP_LIST)
        // With an app list, the allowed weekdays are the union of each entry's weekday string, and
        // an entry that is not a JSON object is logged and skipped. Without the list, every day
        // from 1 to 7 is allowed.
        if (appListArr != null) {
            val len = appListArr.length()
            for (idx in 0 until len) {
                try {
                    val appObj = appListArr.getJSONObject(idx)
                    val supportWeeks = appObj.optString(KEY_SUPPORT_WEEKDAY)
                    weekDays.addAll(convertWeekDays(supportWeeks))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        } else { // 默认全部打开
            weekDays.add(1)
            weekDays.add(2)
            weekDays.add(3)
            weekDays.add(4)
            weekDays.add(5)
            weekDays.add(6)
            weekDays.add(7)
        }
        dailyLimit = json.optInt(KEY_CONFIG_DAILY_LIMIT, Int.MAX_VALUE)
        val time = json.optString(KEY_TIME)
        // Periods are replaced only when a time string is present. An absent or empty one keeps
        // the current list, which starts empty, and with no periods isShowable always returns
        // false.
        if (!TextUtils.isEmpty(time)) {
            mTimes.clear()
            val split = time.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (st in split) {
                val period = FunctionPeriodTime()
                period.parseTime(st)
                // Pieces that do not form a valid period are dropped instead of failing the whole
                // parse.
                if (period.isValidTime()) {
                    mTimes.add(period)
                }
            }
        }
    }

    private fun convertWeekDays(supportWeeks: String): List<Int> {
        val supportWeekList = supportWeeks.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }
        val weekDays = ArrayList<Int>()
        for (supportWeek in supportWeekList) {
            try {
                val day = Integer.parseInt(supportWeek)
                // 仅仅处理1-7
                if (day in 1..7) {
                    weekDays.add(day)
                }
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }

        }
        return weekDays
    }

    /**
     * The first period containing the hour and minute wins. The FunctionUnitTime passed to it is
     * the shared companion instance, which the next call overwrites.
     */
    private fun inPeriodTime(time: Long): FunctionPeriodTime? {
        val today = updateCurrentTime(time)
        for (t in mTimes) {
            if (t != null && t.isInPeriodTime(today)) {
                if (TLog.DBG) {
                    TLog.i(TAG, StringFog.decrypt("") + today + StringFog.decrypt("") + mTimes)
                }
                return t
            }
        }
        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt("") + today + StringFog.decrypt("") + mTimes)
        }
        return null
    }

    private fun updateCurrentTime(time: Long): FunctionUnitTime {
        sCalendar.timeInMillis = time
        sToday.mHour = sCalendar.get(Calendar.HOUR_OF_DAY)
        sToday.mMinute = sCalendar.get(Calendar.MINUTE)
        return sToday
    }


    fun isShowable(time: Long): Boolean {
        sCalendar.timeInMillis = time
        if (inPeriodTime(time) == null) {
            return false
        }
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, and this maps it to Monday=1 through
        // Sunday=7. For example, Sunday gives (1+5)%7+1 = 7 and Monday gives (2+5)%7+1 = 1,
        // matching the numbering stored in weekDays.
        val week = (sCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        return inSupportWeek(week)
    }

    private fun inSupportWeek(@IntRange(from = 1, to = 7) week: Int): Boolean {
        for (day in weekDays) {
            if (day == week) {
                if (TLog.DBG) {
                    TLog.i(TAG, StringFog.decrypt("") + week + StringFog.decrypt("") + weekDays)
                }
                return true
            }
        }
        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt("") + week + StringFog.decrypt("") + weekDays)
        }
        return false
    }

    companion object {
        /**
         * 无效值
         */
        private var INVALID_VALUE = -1

        /**
         * 支持的星期
         */
        private var KEY_SUPPORT_WEEKDAY = StringFog.decrypt("")

        /**
         * 配置类型
         */
        var KEY_CONFIG_TYPE = StringFog.decrypt("")
            private set

        /**
         * 间隔, 时间单位是秒
         */
        private var KEY_INTERVAL = StringFog.decrypt("")

        /**
         * 支持的时间段
         */
        private var KEY_TIME = StringFog.decrypt("")

        /**
         * 每日限制
         */
        private var KEY_CONFIG_DAILY_LIMIT = StringFog.decrypt("")

        /**
         * 应用列表
         */
        var KEY_APP_LIST = StringFog.decrypt("")
            private set

        /**
         * 日历
         */
        private val sCalendar = Calendar.getInstance()

        /**
         * 当前时间
         */
        private val sToday = FunctionUnitTime()

        private val TAG = FunctionConfigManager.TAG

        init {
            KEY_SUPPORT_WEEKDAY = StringFog.decrypt("")
            KEY_CONFIG_TYPE = StringFog.decrypt("")
            KEY_INTERVAL = StringFog.decrypt("")
            KEY_TIME = StringFog.decrypt("")
            KEY_CONFIG_DAILY_LIMIT = StringFog.decrypt("")
            KEY_APP_LIST = StringFog.decrypt("")
        }
    }

}

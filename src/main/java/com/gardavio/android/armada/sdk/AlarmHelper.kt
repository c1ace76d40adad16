/*
 * Sets and cancels alarms through the system AlarmManager. Each call runs on its own AsyncTask, on
 * the executor from DeviceInfo.threadPool, so the service lookup and the alarm call happen off the
 * caller's thread. Each task looks up AlarmManager from ArmadaManager.sHostContext when it runs,
 * and does nothing if that context is unset.
 */
package com.gardavio.android.armada.sdk

import android.app.AlarmManager
import android.app.PendingIntent
import android.os.AsyncTask
import com.gardavio.android.armada.utility.DeviceInfo
import com.torrevio.slice.cut.asmr.StringFog

open class AlarmHelper {
    open fun cancelAlarm(pendingIntent: PendingIntent?) {
        CancelAlarmTask().executeOnExecutor(DeviceInfo.threadPool.executor(), pendingIntent)
    }

    open fun setAlarm(triggerAtMillis: Long, pendingIntent: PendingIntent?) {
        SetAlarmTask().executeOnExecutor(DeviceInfo.threadPool.executor(), triggerAtMillis, pendingIntent)
    }

    /**
     * The PendingIntent handed to cancelAlarm arrives as params[0] and is cast back before use.
     */
    private inner class CancelAlarmTask : AsyncTask<Any, Any, Any?>() {
        override fun doInBackground(vararg params: Any): Any? {
            val pendingIntent = params[0] as PendingIntent
            (ArmadaManager.sHostContext?.getSystemService(StringFog.decrypt("")) as AlarmManager?)?.run {
                try {
                    cancel(pendingIntent)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            return null
        }
    }

    /**
     * setAlarm passes the time and intent in that order, so params[0] is the Long trigger time and
     * params[1] is the PendingIntent.
     */
    private inner class SetAlarmTask : AsyncTask<Any, Any, Any?>() {
        override fun doInBackground(vararg params: Any): Any? {
            val triggerAtMillis = params[0] as Long
            val pendingIntent = params[1] as PendingIntent
            (ArmadaManager.sHostContext?.getSystemService(StringFog.decrypt("")) as AlarmManager?)?.run {
                // RTC_WAKEUP reads triggerAtMillis as wall-clock epoch milliseconds and wakes the
                // device when it fires. Any exception from the service is printed and swallowed.
                try {
                    set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            return null
        }
    }
}

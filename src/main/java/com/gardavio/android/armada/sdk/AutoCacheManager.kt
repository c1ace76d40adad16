/*
 * Keeps ArmadaManager's auto-cache running for each ad index, limited to the time windows of an
 * AutoCacheSchedule. applyStrategy stores a schedule and calls scheduleAutoCache. That method
 * either starts loading at once (when there is no window, or the window has started) or sets an
 * alarm for the window start, and it sets a refresh alarm at the window end. scheduleLoad marks an
 * index as active in loadIntents and runs performAutoCache. performAutoCache triggers a load or
 * holds off, and each time it re-arms that index's load alarm through scheduleDelayed. Every alarm
 * is a broadcast to the one AutoCacheReceiver, and the maps keyed by index hold the state that
 * cancelLoad, setCacheDelay and updateCacheDelay change.
 */
package com.gardavio.android.armada.sdk

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Process
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.TimeUtils
import com.torrevio.slice.cut.asmr.StringFog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AutoCacheManager private constructor() {

    companion object {

        /**
         * Single shared manager; clearInstance sets it back to null so the next obtainInstance
         * builds a fresh one with empty maps.
         */
        private var instance: AutoCacheManager? = null

        /**
         * Milliseconds between load attempts (300000 ms is five minutes); also the floor for a
         * configured interval in performAutoCache.
         */
        private var defaultInterval = 300_000L

        /**
         * Triggers allowed in a row without a configured interval before performAutoCache backs
         * off for an hour.
         */
        private var maxAutoCacheCount = 3

        /** The alarms [AutoCacheReceiver] gets: a load is due, a window starts, a window ends. */
        val ACTION_LOAD = StringFog.decrypt("")
        val ACTION_CACHE = StringFog.decrypt("")
        val ACTION_REFRESH = StringFog.decrypt("")
        /**
         * Extra holding the ad index on every alarm intent.
         */
        val EXTRA_SPACE = StringFog.decrypt("")
        /**
         * Extra holding a timestamp, the window end on cache and refresh alarms; load alarms do
         * not carry it.
         */
        val EXTRA_TIME = StringFog.decrypt("")

        @JvmStatic
        fun obtainInstance(): AutoCacheManager {
            // Lazily creates the manager on the first call; later calls return the same object
            // until clearInstance runs.
            var manager = instance
            if (manager == null) {
                manager = AutoCacheManager()
                instance = manager
            }
            return manager
        }

        protected fun getDefaultInterval(): Long {
            return defaultInterval
        }
    }

    /**
     * Registered on the application context the first time scheduleAutoCache runs, and
     * unregistered by clearInstance.
     */
    private var receiver: AutoCacheReceiver? = null
    /**
     * An entry means auto-loading is active for that index: scheduleLoad adds it, cancelLoad
     * removes it, and performAutoCache does nothing without it. The same PendingIntent is re-armed
     * for every delayed load, so each index has at most one pending load alarm.
     */
    private val loadIntents = HashMap<Int, PendingIntent>()
    /**
     * Pending alarms at a window start (cacheIntents) and a window end (refreshIntents), one per
     * index, cancelled and replaced whenever scheduleAutoCache or scheduleRefresh runs again.
     */
    private val cacheIntents = HashMap<Int, PendingIntent>()
    private val refreshIntents = HashMap<Int, PendingIntent>()
    /**
     * Consecutive triggers per index since the last positive configured interval or the last
     * hourly back-off.
     */
    private val retryCounts = HashMap<Int, Int>()
    private val strategies = HashMap<Int, AutoCacheSchedule>()
    /**
     * Counts every trigger per index; performAutoCache compares the count against the strategy
     * limit.
     */
    private val failureTracker = RetryTracker()

    /**
     * Created on first use by scheduleAlarm or cancelAlarm unless setScheduler supplied one.
     */
    private var alarmScheduler: AlarmHelper? = null

    fun applyStrategy(pContext: Context, pIndex: Int, pStrategy: AutoCacheSchedule, pAutocache: Boolean) {
        // Turning auto-cache off, by the schedule or by the caller, forgets the stored schedule
        // and stops the load loop; with no stored schedule there is nothing to undo.
        if (!pStrategy.autoCache || !pAutocache) {
            if (strategies.containsKey(pIndex)) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLog.instance.warnFor(
                        AdSession(pIndex),
                        StringFog.decrypt("")
                    )
                }

                strategies.remove(pIndex)
                cancelLoad(ArmadaManager.sHostContext, pIndex)
            }

            return
        }

        val currentTime = TimeUtils.now()
        // Window as [start, end], or null when the schedule gives none.
        val pTimeRange = pStrategy.findWindowOrNext(currentTime)
        val lastStrategy = strategies[pIndex]

        // Stored before the comparison so later performAutoCache calls see the new limit even when
        // nothing is rescheduled.
        strategies[pIndex] = pStrategy

        if (lastStrategy == null) {
            scheduleAutoCache(pContext, pIndex, pTimeRange)
        } else {
            val pLast = lastStrategy.findWindowOrNext(currentTime)
            // The windows count as the same when both are absent or both have equal start and end.
            // For example, old and new windows of [1000, 2000] skip rescheduling even if the limit
            // moved from 3 to 5, since a limit change alone is only logged.
            val isTheSameCacheTime = run {
                (pTimeRange == null && pLast == null) || (pTimeRange != null && pLast != null && pTimeRange[0] == pLast[0] && pTimeRange[1] == pLast[1])
            }

            val isReallyDifferent = lastStrategy.limit != pStrategy.limit

            if (isReallyDifferent) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLog.instance.warnFor(
                        AdSession(pIndex),
                        StringFog.decrypt("") + lastStrategy.limit + StringFog.decrypt("") + pStrategy.limit
                    )
                }
            }

            if (!isTheSameCacheTime) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLog.instance.warnFor(
                        AdSession(pIndex),
                        StringFog.decrypt("")
                    )
                }

                scheduleAutoCache(pContext, pIndex, pTimeRange)
            }
        }
    }

    fun getStrategy(pAdIndex: Int): AutoCacheSchedule? {
        return strategies[pAdIndex]
    }

    /**
     * Used only to render times in debug log messages.
     */
    private fun formatTime(pTime: Long): String {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = pTime

        val sdf = SimpleDateFormat(StringFog.decrypt(""), Locale.ENGLISH)

        return sdf.format(calendar.time)
    }

    // pTimeRange holds the start [0] and end [1] of the auto-cache window
    private fun scheduleAutoCache(pContext: Context, pIndex: Int, pTimeRange: LongArray?) {
        // Registered once for all three actions; later calls reuse it.
        if (receiver == null) {
            receiver = AutoCacheReceiver()
            val filter = IntentFilter()
            filter.addAction(ACTION_LOAD)
            filter.addAction(ACTION_CACHE)
            filter.addAction(ACTION_REFRESH)
            pContext.applicationContext.registerReceiver(receiver, filter)
        }

        // Old window alarms are dropped first so a changed window leaves no stale start or end
        // alarm behind.
        if (cacheIntents.containsKey(pIndex)) {
            cancelAlarm(cacheIntents.remove(pIndex))
        }

        if (refreshIntents.containsKey(pIndex)) {
            cancelAlarm(refreshIntents.remove(pIndex))
        }

        // No window means loading starts right away with no end alarm.
        if (pTimeRange == null) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLog.instance.warnFor(
                    AdSession(pIndex),
                    StringFog.decrypt("")
                )
            }

            scheduleLoad(pContext, pIndex)
        } else {
            val (left, right) = pTimeRange

            // Already inside the window: load now and stop at its end. With now at 12:00 and a
            // window of [11:00, 13:00], loading starts at once and a refresh alarm is set for
            // 13:00. With a window of [14:00, 16:00], only a cache alarm at 14:00 is set, carrying
            // 16:00 as its time extra.
            if (left <= TimeUtils.now()) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLog.instance.warnFor(
                        AdSession(pIndex),
                        StringFog.decrypt("")
                    )
                }

                scheduleLoad(pContext, pIndex)
                scheduleRefresh(pContext, pIndex, right)
            } else {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLog.instance.warnFor(
                        AdSession(pIndex),
                        StringFog.decrypt("") + formatTime(left)
                    )
                }

                val pCacheIntent = createCacheIntent(pContext, pIndex, right)
                scheduleAlarm(left, pCacheIntent)
            }
        }
    }

    private fun scheduleRefresh(pContext: Context, pIndex: Int, pTimestamp: Long) {
        // Replaces rather than adds, so each index keeps at most one refresh alarm.
        if (refreshIntents.containsKey(pIndex)) {
            cancelAlarm(refreshIntents.remove(pIndex))
        }

        if (ArmadaManager.sDebugMode) {
            ArmadaLog.instance.warnFor(
                AdSession(pIndex),
                StringFog.decrypt("") + formatTime(pTimestamp)
            )
        }

        val pRefreshIntent = createRefreshIntent(pContext, pIndex, pTimestamp)

        scheduleAlarm(pTimestamp, pRefreshIntent)
    }

    private fun createRefreshIntent(
        pContext: Context,
        pIndex: Int,
        pTimestamp: Long
    ): PendingIntent? {
        val refreshTimeIntent = Intent()
        refreshTimeIntent.action = ACTION_REFRESH
        refreshTimeIntent.putExtra(EXTRA_SPACE, pIndex)
        refreshTimeIntent.putExtra(EXTRA_TIME, pTimestamp)
        // Setting the package keeps the broadcast inside this app.
        refreshTimeIntent.`package` = pContext.packageName
        // The request code is fixed per index; FLAG_UPDATE_CURRENT makes a repeat for the same
        // index reuse the PendingIntent with new extras, and Android 12 and later require a
        // mutability flag such as FLAG_IMMUTABLE.
        val pRefreshIntent = PendingIntent.getBroadcast(
            pContext,
            refreshRequestCode(pIndex),
            refreshTimeIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Kept so scheduleAutoCache and scheduleRefresh can cancel it later.
        refreshIntents[pIndex] = pRefreshIntent

        return pRefreshIntent
    }

    private fun createCacheIntent(
        pContext: Context,
        pIndex: Int,
        pTimestamp: Long
    ): PendingIntent? {
        val timeHitIntent = Intent()
        timeHitIntent.action = ACTION_CACHE
        timeHitIntent.putExtra(EXTRA_TIME, pTimestamp)
        timeHitIntent.putExtra(EXTRA_SPACE, pIndex)
        timeHitIntent.`package` = pContext.packageName
        // Same flag rules as the refresh intent; the stored entry lets scheduleAutoCache cancel
        // the start alarm.
        val pCacheIntent = PendingIntent.getBroadcast(
            pContext,
            cacheRequestCode(pIndex),
            timeHitIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        cacheIntents[pIndex] = pCacheIntent

        return pCacheIntent
    }

    fun scheduleLoad(pContext: Context, pIndex: Int) {
        // A running load loop is not restarted, so repeated calls do not trigger extra loads.
        if (loadIntents.containsKey(pIndex)) {
            return
        }

        if (ArmadaManager.sDebugMode) {
            val pid = Process.myPid()
            ArmadaLog.instance.warnFor(
                AdSession(pIndex),
                StringFog.decrypt("") + pid
            )
        }

        val loadIntent = Intent()
        loadIntent.action = ACTION_LOAD
        loadIntent.`package` = pContext.packageName
        loadIntent.putExtra(EXTRA_SPACE, pIndex)
        val pLoadIntent = PendingIntent.getBroadcast(
            pContext,
            loadRequestCode(pIndex),
            loadIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The entry must exist before performAutoCache runs, because that method returns early
        // without it.
        loadIntents[pIndex] = pLoadIntent

        // The first attempt runs right away; performAutoCache then arms the delayed alarm for the
        // next one.
        performAutoCache(pContext, pIndex)
    }

    private fun loadRequestCode(pIndex: Int): Int {
        // Request codes are hashes of a prefix plus the index, so each index maps to the same code
        // on every call.
        return (StringFog.decrypt("") + pIndex).hashCode()
    }

    private fun cacheRequestCode(pIndex: Int): Int {
        return (StringFog.decrypt("") + pIndex).hashCode()
    }

    private fun refreshRequestCode(pIndex: Int): Int {
        return (StringFog.decrypt("") + pIndex).hashCode()
    }

    /**
     * Passing null lets the next alarm call create a default AlarmHelper.
     */
    fun setScheduler(scheduler: AlarmHelper?) {
        alarmScheduler = scheduler
    }

    fun clearInstance() {
        // Cancels every stored alarm and drops the singleton; obtainInstance then builds a new
        // manager rather than reusing these maps.
        receiver?.let { ArmadaManager.sHostContext?.applicationContext?.unregisterReceiver(it) }
        (loadIntents.values + cacheIntents.values + refreshIntents.values).forEach { cancelAlarm(it) }
        instance = null
    }

    private fun cancelAlarm(pPendingIntent: PendingIntent?) {
        if (alarmScheduler == null) {
            alarmScheduler = AlarmHelper()
        }
        alarmScheduler?.cancelAlarm(pPendingIntent)
    }

    private fun scheduleAlarm(pTimestamp: Long, pPendingIntent: PendingIntent?) {
        if (alarmScheduler == null) {
            alarmScheduler = AlarmHelper()
        }
        alarmScheduler?.setAlarm(pTimestamp, pPendingIntent)
    }

    private fun scheduleDelayed(pContext: Context, pIndex: Int, delay: Long) {
        val pLoadIntent = getLoadIntent(pIndex)
        if (ArmadaManager.sDebugMode) {
            ArmadaLog.instance.infoFor(
                AdSession(pIndex),
                StringFog.decrypt("") + delay + StringFog.decrypt("")
            )
        }

        // Cancel, then re-arm the same PendingIntent, so the next load fires once at now plus
        // delay; for example, now 1000 and delay 300000 give 301000.
        cancelAlarm(pLoadIntent)
        scheduleAlarm(TimeUtils.now() + delay, pLoadIntent)
    }

    fun cancelLoad(pContext: Context?, pIndex: Int) {
        if (!loadIntents.containsKey(pIndex)) {
            return
        }

        if (ArmadaManager.sDebugMode) {
            val pid = Process.myPid()
            ArmadaLog.instance.infoFor(
                AdSession(pIndex),
                StringFog.decrypt("") + pid
            )
        }

        // After removal, performAutoCache ignores the index and scheduleLoad can start it again.
        cancelAlarm(getLoadIntent(pIndex))

        loadIntents.remove(pIndex)
    }

    fun setCacheDelay(pContext: Context, pIndex: Int, pTime: Long) {
        // Only indices with an applied schedule react.
        if (!strategies.containsKey(pIndex)) {
            return
        }

        // pTime is a window end. If it is in the future, loading starts now and a refresh is set
        // for then; if it is in the past, the window is recomputed; if it is zero or less, loading
        // starts with no end alarm. For example, now 12:00 and pTime 13:00 load now and set a
        // refresh at 13:00.
        if (pTime > 0) {
            val currentTime = TimeUtils.now()
            if (pTime > currentTime) {
                obtainInstance().scheduleLoad(pContext, pIndex)
                obtainInstance().scheduleRefresh(pContext, pIndex, pTime)
            } else {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLog.instance.errorFor(
                        AdSession(pIndex),
                        StringFog.decrypt("")
                    )
                }

                val pStrategy = strategies[pIndex]
                if (pStrategy != null) {
                    val pTimeRange = pStrategy.findWindowOrNext(currentTime)
                    scheduleAutoCache(pContext, pIndex, pTimeRange)
                }
            }
        } else {
            obtainInstance().scheduleLoad(pContext, pIndex)
        }
    }

    fun updateCacheDelay(pContext: Context, pIndex: Int, pTime: Long) {
        val pStrategy = strategies[pIndex]

        // Non-positive times, indices without a schedule and schedules with no window are ignored.
        if (pStrategy != null && pTime > 0) {
            val currentTime = TimeUtils.now()
            val pTimeRange = pStrategy.findWindowOrNext(currentTime)
            if (pTimeRange != null) {
                // Inside a started window whose end differs from pTime, only the end alarm moves:
                // a window of [12:00, 14:00] with now 12:30 and pTime 13:00 moves the refresh to
                // 14:00. Otherwise, as when pTime matches the end or the window has not started,
                // loading stops and a new window is scheduled.
                if (pTimeRange[1] != pTime && pTimeRange[0] <= currentTime) {
                    if (ArmadaManager.sDebugMode) {
                        ArmadaLog.instance.errorFor(
                            AdSession(pIndex),
                            StringFog.decrypt("")
                        )
                    }

                    scheduleRefresh(pContext, pIndex, pTimeRange[1])
                } else {
                    obtainInstance().cancelLoad(pContext, pIndex)

                    val pNewTimeRange = pStrategy.findWindowContaining(TimeUtils.now())

                    scheduleAutoCache(pContext, pIndex, pNewTimeRange)
                }
            }
        }
    }

    private fun getLoadIntent(pIndex: Int): PendingIntent? {
        return loadIntents[pIndex]
    }

    fun performAutoCache(pContext: Context, pIndex: Int) {
        if (!loadIntents.containsKey(pIndex)) {
            return
        }

        // Both an ads source and a stored schedule are needed; without them no new alarm is set
        // and the loop ends here.
        val pAdsSourceController = ArmadaManager.instance.findAdsSource(pIndex)

        val pStrategy = strategies[pIndex]

        if (pAdsSourceController == null || pStrategy == null) return

        if (ArmadaManager.sDebugMode) {
            val pid = Process.myPid()
            ArmadaLog.instance.infoFor(
                AdSession(pIndex),
                StringFog.decrypt("") + pid
            )
        }

        // A positive value is used as the delay in milliseconds before the next attempt.
        val nextIntervalFromConfig = pAdsSourceController.getLatestLoadTime()

        if (nextIntervalFromConfig > 0) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLog.instance.infoFor(
                    AdSession(pIndex),
                    StringFog.decrypt("") + nextIntervalFromConfig + StringFog.decrypt("")
                )
            }

            retryCounts[pIndex] = 0

            // Never sooner than defaultInterval: 120000 becomes 300000, while 900000 stays 900000.
            val interval =
                if (nextIntervalFromConfig < defaultInterval) defaultInterval else nextIntervalFromConfig

            scheduleDelayed(pContext, pIndex, interval)
        } else {
            val retryCount = retryCounts[pIndex] ?: 0
            var nextInterval = defaultInterval
            var isStillLogical = true

            val pNow = TimeUtils.now()

            val pTimeRange = pStrategy.findWindowOrNext(TimeUtils.now())
            if (pTimeRange != null) {
                val (left, right) = pTimeRange
                // Outside an existing window no load is triggered, but the loop still re-arms
                // after defaultInterval.
                if (left > pNow || right < pNow) {
                    if (ArmadaManager.sDebugMode) {
                        ArmadaLog.instance.errorFor(
                            AdSession(pIndex),
                            StringFog.decrypt("")
                        )
                    }

                    isStillLogical = false
                }
            }

            // A limit of zero or less puts no cap on the number of triggers.
            val isNotOverLimit = if (pStrategy.limit > 0) {
                failureTracker.getCount(pIndex) < pStrategy.limit
            } else {
                true
            }

            if (!isNotOverLimit) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLog.instance.infoFor(
                        AdSession(pIndex),
                        StringFog.decrypt("") + pStrategy.limit
                    )
                }
            }

            if (isStillLogical && isNotOverLimit) {
                // Up to three triggers five minutes apart, then an hour of rest. Retry counts 0, 1
                // and 2 each trigger a load; the call that finds 3 resets the count to 0 and waits
                // 3600000 ms.
                if (retryCount < maxAutoCacheCount) {
                    if (ArmadaManager.sDebugMode) {
                        ArmadaLog.instance.infoFor(
                            AdSession(pIndex),
                            StringFog.decrypt("")
                        )
                    }

                    ArmadaManager.instance.triggerAutoCache(pContext, pIndex)
                    retryCounts[pIndex] = retryCount + 1

                    failureTracker.increment(pIndex)
                } else {
                    if (ArmadaManager.sDebugMode) {
                        ArmadaLog.instance.warnFor(
                            AdSession(pIndex),
                            StringFog.decrypt("")
                        )
                    }

                    retryCounts[pIndex] = 0
                    nextInterval = 3_600_000
                }
            }

            // Always re-armed, so the loop continues until cancelLoad removes the index.
            scheduleDelayed(pContext, pIndex, nextInterval)
        }
    }

}

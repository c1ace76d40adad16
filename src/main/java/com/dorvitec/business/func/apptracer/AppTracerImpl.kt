/*
 * Measures how long the app and its pages stay in use and sends each measure as a record through
 * wwkk.dp().recordNoFireBase to RECORD_PATH. The activity lifecycle callback is built with this
 * object and drives onAppEnterForeground and onAppEnterBackground, which mint app session ids,
 * count opens, record each foreground stretch and schedule an end-of-session report. Pages call
 * traceStart and traceEnd, and fragments use wrappers that take visibility and configuration
 * changes into account. Each ended trace adds to running per-session totals that are also written
 * to SharePreUtils. register then reports whatever totals a previous process left behind. The maps
 * and counters are plain fields shared by all these paths; only register and the listener list
 * take locks.
 */
package com.dorvitec.business.func.apptracer

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import androidx.collection.ArrayMap
import androidx.fragment.app.Fragment
import com.space.common.performance.MonitorCompat
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.base.WKBaseFragment
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import java.lang.ref.WeakReference

/**
 * Only registerInstance creates this object. It serves as the AppTracerManager and as the
 * AppStateChangedListener handed to its own lifecycle callback.
 */
class AppTracerImpl private constructor() : AppTracerManager, AppStateChangedListener {

    companion object {

        /**
         * 2 * 60 * 1000 = 120000 ms, or two minutes. A background stretch longer than this starts
         * a new app session, and the same value delays the end-of-session report.
         */
        const val maxAllowableInterval: Long = 2 * 60 * 1000

        private val TAG = StringFog.decrypt("")
        private val RECORD_PATH = StringFog.decrypt("")

        private val KEY_PAGE_NAME = StringFog.decrypt("")
        private val KEY_DURATION = StringFog.decrypt("")
        private val KEY_START_TIME = StringFog.decrypt("")
        private val KEY_END_TIME = StringFog.decrypt("")
        private val KEY_FROM_PAGE = StringFog.decrypt("")
        private val KEY_TO_PAGE = StringFog.decrypt("")
        private val KEY_SESSION_ID = StringFog.decrypt("")
        private val KEY_PAGE_TYPE = StringFog.decrypt("")

        private val PAGE_NAME_DIRECT_SESSION_DURATION = StringFog.decrypt("")
        private val PAGE_NAME_SESSION_DURATION = StringFog.decrypt("")

        private val PAGE_NAME_R_SESSION_DURATION = StringFog.decrypt("")

        private val PAGE_NAME_OPEN_COUNT = StringFog.decrypt("")
        private val PAGE_NAME_OPEN_COUNT_A_WHILE_APART =
                StringFog.decrypt("")
        private val PAGE_NAME_R_OPEN_COUNT = StringFog.decrypt("")
        private val PAGE_NAME_R_OPEN_COUNT_A_WHILE_APART =
                StringFog.decrypt("")

        private val SP_KEY_ACCUMULATIVE_REAL_DURATION_IN_ONCE_SESSION =
                StringFog.decrypt("")
        private val SP_KEY_ACCUMULATIVE_DURATION_IN_ONCE_SESSION =
                StringFog.decrypt("")

        private val SP_KEY_CACHE_APP_SESSION =
                StringFog.decrypt("")

        /**
         * Volatile so that the unlocked first check in registerInstance sees a fully built
         * instance.
         */
        @Volatile
        private var instance: AppTracerImpl? = null

        /**
         * Builds the singleton once, using double-checked locking on the companion. Every call
         * then passes the instance to setAppTracerManager, so repeated calls hand over the same
         * object again.
         */
        fun registerInstance() {
            with(wwkk.Ext) {
                if (null == instance) {
                    synchronized(this@Companion) {
                        if (null == instance) {
                            instance = AppTracerImpl()
                        }
                    }
                }
                this.setAppTracerManager(instance!!)
            }
        }
    }

    override fun create() {
    }

    override fun init() {
    }

    override fun doTest(text: String) {
    }

    /**
     * Sum of activity-only trace durations in the current app session. It is mirrored to
     * SharePreUtils after every addition and zeroed by resetCacheDuration.
     */
    private var accumulativeRealDurationInOnceSession: Long = 0

    /**
     * Like the activity-only total, but it also includes fluyt page durations.
     */
    private var accumulativeDurationInOnceSession: Long = 0

    /**
     * Replaced by refreshAppSessionId when a new session starts. After the delayed background
     * report it is set to a decrypted constant.
     */
    private var appSessionId = StringFog.decrypt("")
    /**
     * Replaced on every fragment start or visibility start. On entering the background it is set
     * to a decrypted constant.
     */
    private var pageSessionId = StringFog.decrypt("")

    /**
     * Reset on each foreground entry from the entering page's type. Once true, traceStart no
     * longer counts an activity resume again during the same foreground stretch.
     */
    private var mEnterForegroundByActivityType = false
    /**
     * Captured on each foreground entry. It starts the foreground-duration record and supplies the
     * from-page of session reports.
     */
    private var mEnterForegroundActivityTimePoint: ActivityTimePoint? = null
    /**
     * Captured on each background entry. Its elapsedRealtime decides whether the next foreground
     * entry starts a new session.
     */
    private var mEnterBackgroundActivityTimePoint: ActivityTimePoint? = null
    /**
     * Captured when the app session id is refreshed. It gives the start time of the
     * session-duration records.
     */
    private var mAppSessionActivityTimePoint: ActivityTimePoint? = null

    // 是否注册
    private var isRegistered = false

    /**
     * Runs on the main looper and holds only the delayed enterBackgroundRunnable, so
     * removeCallbacksAndMessages(null) in destroy drops exactly that.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    private val mWKBaseActivityLifecycleCallback =
            WKBaseActivityLifecycleCallback(this)
    /**
     * Maps a page key to the SystemClock.uptimeMillis() value taken at start. A second start for
     * the same key overwrites the first one.
     */
    private val pageTraceMap = ArrayMap<String, Long>()
    /**
     * Holds the last reported visibility per fragment key. A missing entry means the fragment has
     * not been reported yet.
     */
    private val visibleToUserMap = ArrayMap<String, Boolean>()
    /**
     * True when the last traceFragmentEnd for a key happened during a configuration change.
     * traceFragmentStart then skips restarting, so the original start time carries across the
     * recreation.
     */
    private val configurationStateMap = ArrayMap<String, Boolean>()


    // 所有注册的页面类型
    internal val registerPageTypeMap = ArrayMap<String, PageType>()

    override fun getAppSessionId(): String {
        return appSessionId
    }

    override fun getPageSessionId(): String {
        return pageSessionId
    }

    /**
     * The app counts as in the background when the callback reports no top activity, either null
     * or empty.
     */
    override fun isApplicationInBackground(): Boolean {
        return TextUtils.isEmpty(mWKBaseActivityLifecycleCallback.topActivity)
    }

    /**
     * Returns the top activity name, or null when that name is null or empty.
     */
    override fun isApplicationInForeground(): String? {
        val s = mWKBaseActivityLifecycleCallback.topActivity
        return if (TextUtils.isEmpty(s)) null else s
    }

    override val topActivity: String?
        get() = mWKBaseActivityLifecycleCallback.topActivity

    /**
     * Synchronized so that concurrent calls add the lifecycle callback only once.
     * fixSessionTimeRecord runs on every call and reports and zeroes any totals still held in
     * SharePreUtils.
     */
    @Synchronized
    override fun register(app: Application) {
        if (!isRegistered) {
            // 只监听一次
            isRegistered = true
            app.registerActivityLifecycleCallbacks(mWKBaseActivityLifecycleCallback)
        }
        fixSessionTimeRecord()
    }

    /**
     * Clears the flag so a later register adds the callback again.
     */
    override fun unregister(app: Application) {
        app.unregisterActivityLifecycleCallbacks(mWKBaseActivityLifecycleCallback)
        isRegistered = false
    }

    /**
     * Records only the start time. It never counts an open, unlike the overload that takes a page
     * type.
     */
    override fun traceStart(pageKey: String) {
        pageTraceMap[pageKey] = SystemClock.uptimeMillis()
    }

    /**
     * Uses the type that PageType.getPageType returns for this key. For an activity type, the
     * first start after a foreground entry that did not come through an activity counts one
     * activity resume.
     */
    override fun traceStart(pageKey: String, pageType: PageType) {
        pageTraceMap[pageKey] = SystemClock.uptimeMillis()
        val prePageType: String = PageType.getPageType(pageKey, pageType)
        if (PageType.activity.name == prePageType) {
            if (!mEnterForegroundByActivityType) {
                // 防止每次回到前台，多次打点
                mEnterForegroundByActivityType = true
                // AppTracer : app通过Activity恢复前台次数
                recordAppOpen(pageKey, PAGE_NAME_R_OPEN_COUNT)
            }
        }
    }

    /**
     * Delegates with no extra page info.
     */
    override fun traceEnd(pageKey: String, isWKBaseActivity: Boolean, pageType: PageType) {
        traceEnd(pageKey, isWKBaseActivity, pageType, null)
    }

    /**
     * Example: a start at 10000 and an end at 13500 gives duration 3500 ms. Activity and fluyt
     * durations add to the session total, and only activity durations add to the real total. Each
     * total is saved at once, so a killed process can still report it at the next register.
     * otherPageInfo is merged last, so its keys override the standard fields.
     */
    override fun traceEnd(
            pageKey: String,
            isWKBaseActivity: Boolean,
            pageType: PageType,
            otherPageInfo: Map<String, Any>?
    ) {
        val currentTime = SystemClock.uptimeMillis()
        // A key with no start records nothing and returns quietly, which makes a repeated end
        // harmless.
        val startTime = pageTraceMap[pageKey] ?: return
        pageTraceMap.remove(pageKey).run {
            val duration = currentTime - startTime
            val prePageType = PageType.getPageType(pageKey, pageType)
            // Stores the current app session id with every trace, so fixSessionTimeRecord can tag
            // leftover totals with it after a restart.
            SharePreUtils.getInstance().putString(SP_KEY_CACHE_APP_SESSION, appSessionId)
            if (PageType.activity.name == prePageType || PageType.fluyt.name == prePageType) {
                // 只能手动将累计时间缓存到本地
                accumulativeDurationInOnceSession += duration
                saveDuration(SP_KEY_ACCUMULATIVE_DURATION_IN_ONCE_SESSION, accumulativeDurationInOnceSession)
            }
            if (PageType.activity.name == prePageType) {
                // 只能手动将累计时间缓存到本地
                accumulativeRealDurationInOnceSession += duration
                saveDuration(SP_KEY_ACCUMULATIVE_REAL_DURATION_IN_ONCE_SESSION, accumulativeRealDurationInOnceSession)
            }
            val data = HashMap<String, Any>()
            data[KEY_PAGE_NAME] = pageKey
            data[KEY_DURATION] = duration
            data[KEY_START_TIME] = startTime
            data[KEY_END_TIME] = currentTime
            //添加sessionId
            data[KEY_SESSION_ID] = appSessionId!!
            data[KEY_PAGE_TYPE] = prePageType
            // From and to pages are added only for activity traces. They come from the callback's
            // previous and current top activity, and empty names are left out.
            if (isWKBaseActivity) {
                mWKBaseActivityLifecycleCallback.lastTopActivity?.let { lastTopActivityName ->
                    if (lastTopActivityName.isNotEmpty()) {
                        data[KEY_FROM_PAGE] = lastTopActivityName
                    }
                }

                mWKBaseActivityLifecycleCallback.topActivity?.let { topActivityName ->
                    if (topActivityName.isNotEmpty()) {
                        data[KEY_TO_PAGE] = topActivityName
                    }
                }
            }
            otherPageInfo?.let { map ->
                data.putAll(map)
            }
            wwkk.dp().recordNoFireBase(RECORD_PATH, data)
            if (wwkk.isDebug()) {
                Log.v(TAG, StringFog.decrypt("") + pageKey + StringFog.decrypt("") + data)
                Log.v(TAG, StringFog.decrypt("") + pageKey + StringFog.decrypt("") + duration)
            }
        }
    }

    /**
     * A start is skipped while the last end was during a configuration change. It is also skipped
     * while the fragment is marked hidden, so a hidden fragment waits for
     * traceFragmentIsVisibleToUser(true). A fragment not seen before, or one marked visible, gets
     * a new page session id and a fresh start time.
     */
    override fun traceFragmentStart(pageKey: String) {
        if (configurationStateMap[pageKey] == null || !configurationStateMap[pageKey]!!) {
            // 屏幕配置未发生改变
            if (visibleToUserMap[pageKey] == null || visibleToUserMap[pageKey] == true) {
                // 若页面不可见，则不统计统计页面耗时
                visibleToUserMap[pageKey] = true
                refreshPageSessionId()
                traceStart(pageKey)
            }
        }
    }

    override fun traceFragmentEnd(fragment: Fragment, pageKey: String) {
        traceFragmentEnd(fragment, pageKey, null)
    }

    /**
     * A host activity that is null counts as not changing configuration. During a configuration
     * change the trace is left in pageTraceMap so the recreated fragment keeps the same start.
     * Otherwise the trace ends only if the fragment is marked visible, and then its visibility
     * entry is dropped.
     */
    override fun traceFragmentEnd(fragment: Fragment, pageKey: String, otherPageInfo: Map<String, Any>?) {
        val activity = fragment.activity
        val isChangingConfigurations = activity?.isChangingConfigurations ?: false
        configurationStateMap[pageKey] = isChangingConfigurations
        if (!isChangingConfigurations) {
            if (visibleToUserMap[pageKey] != null && visibleToUserMap[pageKey] == true) {
                traceEnd(pageKey, false, PageType.fragment, otherPageInfo)
                visibleToUserMap.remove(pageKey)
            }
        }
    }

    override fun traceFragmentIsVisibleToUser(
            fragment: Fragment,
            pageKey: String,
            isVisibleToUser: Boolean
    ) {
        val activity = fragment.activity
        val isChangingConfigurations = activity?.isChangingConfigurations ?: false
        // The first report for a key always counts as a change. Example: reports true, true start
        // timing once, and the second report is ignored.
        val differentState =
                visibleToUserMap[pageKey] == null || visibleToUserMap[pageKey] != isVisibleToUser
        // 先记录状态，防止状态被覆盖
        visibleToUserMap[pageKey] = isVisibleToUser
        if (fragment.isAdded && !isChangingConfigurations && differentState) {
            if (isVisibleToUser) {
                refreshPageSessionId()
                // 开始统计页面耗时
                traceStart(pageKey)
            } else {

                // Only WKBaseFragment supplies extra fields. Other fragments end with none.
                var otherData: Map<String, Any>? = null
                if (fragment is WKBaseFragment) {
                    otherData = fragment.getAdditionalPageInfo()
                }
                // 停止统计页面耗时
                traceEnd(
                        pageKey,
                        false,
                        PageType.fragment,
                        otherData
                )
                // 移除缓存
                visibleToUserMap.remove(pageKey)
            }
        }
    }

    /**
     * Totals are zeroed before the new id exists, so later durations belong to the new session.
     * The id is the MD5 of the device identifier, a separator and the wall-clock milliseconds.
     */
    override fun refreshAppSessionId(activityName: String?) {
        mAppSessionActivityTimePoint = ActivityTimePoint.createOrReset(mAppSessionActivityTimePoint, activityName)
        // 生成sessionId
        resetCacheDuration()
        val context = wwkk.app().applicationContext
        val deviceId = Utils.getIdentifier(context)
        val currentTimeMillis = System.currentTimeMillis()
        appSessionId = Utils.getStringMD5(deviceId + StringFog.decrypt("") + currentTimeMillis)
        wwkk.log(TAG, StringFog.decrypt("") + appSessionId)
    }

    /**
     * Builds the id the same way as the app session id but leaves the totals alone. Two calls
     * within the same millisecond give the same id.
     */
    override fun refreshPageSessionId() {
        val context = wwkk.app().applicationContext
        val deviceId = Utils.getIdentifier(context)
        val currentTimeMillis = System.currentTimeMillis()
        pageSessionId = Utils.getStringMD5(deviceId + StringFog.decrypt("") + currentTimeMillis)
        wwkk.log(TAG, StringFog.decrypt("") + pageSessionId)
    }

    /**
     * Also cancels a pending background report, so totals not yet reported stay only in
     * SharePreUtils until the next register.
     */
    override fun destroy() {
        unregister(wwkk.app())
        mHandler.removeCallbacksAndMessages(null)
    }

    override fun onAppEnterForeground(activityName: String, activity: WeakReference<Activity>) {
        wwkk.log(TAG, StringFog.decrypt("") + activity)
        mEnterForegroundActivityTimePoint =
                ActivityTimePoint.createOrReset(mEnterForegroundActivityTimePoint, activityName)
        // Returning before the delay expires cancels the end-of-session report and keeps the
        // current session.
        mHandler.removeCallbacks(enterBackgroundRunnable)
        MonitorCompat.get().monitorAppLagOnResume()
        val pageType = PageType.getPageType(activityName, PageType.activity)
        mEnterForegroundByActivityType = PageType.activity.name == pageType
        var isNewSession = true
        // Example: background at elapsedRealtime 500000 and foreground at 650000 gives 150000 >
        // 120000, which is a new session. Foreground at 600000 gives 100000, which keeps the
        // session. With no background point yet, for example on first launch, the session is
        // always new.
        if (mEnterBackgroundActivityTimePoint != null) {
            // 时间间隔
            val elapsedRealtime = SystemClock.elapsedRealtime()
            val interval = elapsedRealtime - mEnterBackgroundActivityTimePoint!!.elapsedRealtime
            isNewSession = interval > maxAllowableInterval
        }
        if (isNewSession) {// 不是同一个sessionId
            // the report removed above had not run if the device slept (its delay counts uptime)
            enterBackgroundRunnable.run()
            // The report has to run before the id refresh so that it carries the old session id.
            // The refresh then zeroes the totals again.
            refreshAppSessionId(activityName)
            // AppTracer : app每隔一定时间才启动 &  app每隔一定时间才启动，通过Activity跳转
            recordAppOpen(activityName, PAGE_NAME_OPEN_COUNT_A_WHILE_APART)
            if (mEnterForegroundByActivityType) {
                recordAppOpen(activityName, PAGE_NAME_R_OPEN_COUNT_A_WHILE_APART)
            }
        }
        // AppTracer : app启动次数
        recordAppOpen(activityName, PAGE_NAME_OPEN_COUNT)
        if (mEnterForegroundByActivityType) {
            // AppTracer : app通过Activity启动次数
            recordAppOpen(activityName, PAGE_NAME_R_OPEN_COUNT)
        }
        notifyAppEnterForeground(activityName, activity)
    }

    /**
     * Records the foreground stretch that just ended and schedules the session report. It also
     * replaces the page session id and notifies listeners.
     */
    override fun onAppEnterBackground(activityName: String, activity: WeakReference<Activity>) {
        wwkk.log(TAG, StringFog.decrypt("") + activity)
        mEnterBackgroundActivityTimePoint =
                ActivityTimePoint.createOrReset(mEnterBackgroundActivityTimePoint, activityName)
        // AppTracer : 本次回到前台，持续的时间（从进入前台开始，到退出前台）
        recordForegroundDuration(mEnterForegroundActivityTimePoint, mEnterBackgroundActivityTimePoint)
        MonitorCompat.get().monitorAppLagOnPause()
        // The delay is measured in uptime, so it does not advance while the device sleeps.
        mHandler.postDelayed(enterBackgroundRunnable, maxAllowableInterval)
        pageSessionId = StringFog.decrypt("")
        notifyAppEnterBackground(activityName, activity)
    }

    /**
     * Reports the totals with this session's time points, which also zeroes them, and then
     * replaces the app session id.
     */
    private val enterBackgroundRunnable = Runnable {
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt(""))
        recordOnceSessionTimeByActivity(true, accumulativeDurationInOnceSession, accumulativeRealDurationInOnceSession, appSessionId!!)
        appSessionId = StringFog.decrypt("")
    }

    /**
     * Guarded by its own lock. The notify methods copy it to an array inside the lock and call
     * listeners outside it, so a listener may add or remove itself during a callback.
     */
    private val appStateChangedListeners = ArrayList<AppStateChangedListener>()

    override fun addAppStateChangedListener(listener: AppStateChangedListener) {
        synchronized(appStateChangedListeners) { appStateChangedListeners.add(listener) }
    }

    override fun removeAppStateChangedListener(listener: AppStateChangedListener) {
        synchronized(appStateChangedListeners) { appStateChangedListeners.remove(listener) }
    }

    /**
     * Registering the same name again replaces its type.
     */
    override fun registerPageType(pageName: String, pageType: PageType) {
        registerPageTypeMap[pageName] = pageType
    }

    override fun unregisterPageType(pageName: String) {
        registerPageTypeMap.remove(pageName)
    }

    private fun notifyAppEnterBackground(activityName: String, activity: WeakReference<Activity>) {
        val listeners = synchronized(appStateChangedListeners) {
            // An empty list gives null, and no listener is called.
            if (appStateChangedListeners.size > 0) appStateChangedListeners.toTypedArray() else null
        }
        listeners?.forEach { listener -> listener.onAppEnterBackground(activityName, activity) }
    }

    private fun notifyAppEnterForeground(activityName: String, activity: WeakReference<Activity>) {
        val listeners = synchronized(appStateChangedListeners) {
            if (appStateChangedListeners.size > 0) appStateChangedListeners.toTypedArray() else null
        }
        listeners?.forEach { listener -> listener.onAppEnterForeground(activityName, activity) }
    }

    /**
     * A count record carries zero duration, the current app session id and wall-clock start time.
     */
    private fun recordAppOpen(toPage: String, pageName: String) {
        val data = hashMapOf<String, Any>()
        data[KEY_PAGE_NAME] = pageName
        data[KEY_PAGE_TYPE] = PageType.count.name
        data[KEY_SESSION_ID] = appSessionId!!
        data[KEY_DURATION] = 0
        data[KEY_TO_PAGE] = toPage
        data[KEY_START_TIME] = System.currentTimeMillis()
        wwkk.dp().recordNoFireBase(RECORD_PATH, data)
        if (wwkk.isDebug()) {
            Log.v(TAG, StringFog.decrypt("") + pageName + StringFog.decrypt("") + data)
        }
    }

    /**
     * Uses elapsedRealtime, so time asleep is included. Example: points at 100000 and 160000 give
     * 60000 ms. Nothing is sent when either point is null, such as a background entry before any
     * foreground entry.
     */
    private fun recordForegroundDuration(startActivity: ActivityTimePoint?, endActivity: ActivityTimePoint?) {
        if (endActivity != null && startActivity != null) {
            // 本次回到前台，持续的时间（从进入前台开始，到退出前台）
            val interval: Long = endActivity.elapsedRealtime - startActivity.elapsedRealtime
            val data = hashMapOf<String, Any>()
            data[KEY_PAGE_NAME] = PAGE_NAME_DIRECT_SESSION_DURATION
            data[KEY_PAGE_TYPE] = PageType.all_duration.name
            data[KEY_SESSION_ID] = appSessionId!!
            data[KEY_DURATION] = interval

            startActivity.activityName?.let { activityName ->
                if (activityName.isNotEmpty()) {
                    data[KEY_FROM_PAGE] = activityName
                }
            }

            endActivity.activityName?.let { activityName ->
                if (activityName.isNotEmpty()) {
                    data[KEY_TO_PAGE] = activityName
                }
            }

            data[KEY_START_TIME] = startActivity.timeStamp
            data[KEY_END_TIME] = endActivity.timeStamp
            wwkk.dp().recordNoFireBase(RECORD_PATH, data)
        }
    }

    /**
     * Reads the totals and session id left by an earlier process, which traceEnd saves on each
     * call. They are reported without time points, since those points belong to this process, and
     * then zeroed.
     */
    private fun fixSessionTimeRecord() {
        val cacheRealDuration: Long =
                SharePreUtils.getInstance().getLong(SP_KEY_ACCUMULATIVE_REAL_DURATION_IN_ONCE_SESSION, 0)
        val cacheDuration: Long =
                SharePreUtils.getInstance().getLong(SP_KEY_ACCUMULATIVE_DURATION_IN_ONCE_SESSION, 0)
        val cacheAppSession = SharePreUtils.getInstance().getString(SP_KEY_CACHE_APP_SESSION, StringFog.decrypt(""))
                ?: StringFog.decrypt("")
        wwkk.log(
                TAG,
                StringFog.decrypt("") + cacheDuration + StringFog.decrypt("") + cacheRealDuration
        )
        recordOnceSessionTimeByActivity(false, cacheDuration, cacheRealDuration, cacheAppSession)
    }

    /**
     * Sends up to two records: the total for all tracked pages and the activity-only total, each
     * only when non-zero. With saveTime, each record takes its start from the session point, its
     * end and to-page from the background point, and its from-page from the foreground point.
     */
    private fun recordOnceSessionTimeByActivity(
            saveTime: Boolean,
            duration: Long,
            realDuration: Long,
            sessionId: String
    ) {

        if (duration != 0L) {
            val data = hashMapOf<String, Any>()
            data[KEY_PAGE_NAME] = PAGE_NAME_SESSION_DURATION
            data[KEY_PAGE_TYPE] = PageType.all_duration.name
            data[KEY_DURATION] = duration
            data[KEY_SESSION_ID] = sessionId
            if (saveTime) {
                mAppSessionActivityTimePoint?.let { appSessionActivityTimePoint ->
                    data[KEY_START_TIME] = appSessionActivityTimePoint.timeStamp
                }
                mEnterBackgroundActivityTimePoint?.let { enterBackgroundActivityTimePoint ->
                    data[KEY_END_TIME] = enterBackgroundActivityTimePoint.timeStamp
                    data[KEY_TO_PAGE] = enterBackgroundActivityTimePoint.activityName ?: ""
                }
                mEnterForegroundActivityTimePoint?.let { enterForegroundActivityTimePoint ->
                    data[KEY_FROM_PAGE] = enterForegroundActivityTimePoint.activityName ?: ""
                }
            }
            wwkk.dp().recordNoFireBase(RECORD_PATH, data)
            if (wwkk.isDebug()) {
                Log.v(TAG, StringFog.decrypt("") + data)
                Log.d(TAG, StringFog.decrypt("") + duration + " " + sessionId)
            }
        }

        if (realDuration != 0L) {
            // 内部页面跳转时长
            val realData = hashMapOf<String, Any>()
            realData[KEY_PAGE_NAME] = PAGE_NAME_R_SESSION_DURATION
            realData[KEY_PAGE_TYPE] = PageType.all_duration.name
            realData[KEY_DURATION] = realDuration
            realData[KEY_SESSION_ID] = sessionId
            if (saveTime) {
                mAppSessionActivityTimePoint?.let { appSessionActivityTimePoint ->
                    realData[KEY_START_TIME] = appSessionActivityTimePoint.timeStamp
                }
                mEnterBackgroundActivityTimePoint?.let { enterBackgroundActivityTimePoint ->
                    realData[KEY_END_TIME] = enterBackgroundActivityTimePoint.timeStamp
                    realData[KEY_TO_PAGE] = enterBackgroundActivityTimePoint.activityName ?: ""
                }
                mEnterForegroundActivityTimePoint?.let { enterForegroundActivityTimePoint ->
                    realData[KEY_FROM_PAGE] = enterForegroundActivityTimePoint.activityName ?: ""
                }
            }
            wwkk.dp().recordNoFireBase(RECORD_PATH, realData)
            if (wwkk.isDebug()) {
                Log.v(TAG, StringFog.decrypt("") + realData)
                Log.d(TAG, StringFog.decrypt("") + realDuration + " " + sessionId)
            }
        }
        // Runs even when both values are zero, so each call leaves persisted and in-memory totals
        // at zero.
        resetCacheDuration()
    }

    private fun saveDuration(key: String, duration: Long) {
        SharePreUtils.getInstance().putLong(key, duration)
    }

    /**
     * Both SharePreUtils keys are cleared before the fields, matching the write order used by
     * traceEnd.
     */
    private fun resetCacheDuration() {
        saveDuration(SP_KEY_ACCUMULATIVE_DURATION_IN_ONCE_SESSION, 0L)
        saveDuration(SP_KEY_ACCUMULATIVE_REAL_DURATION_IN_ONCE_SESSION, 0L)
        accumulativeRealDurationInOnceSession = 0L
        accumulativeDurationInOnceSession = 0L
    }

    override fun traceEvent(eventName: String, pageType: PageType) {
        traceEvent(eventName, pageType, 0)
    }

    /**
     * Tags the event with the current app session id but sends no start or end time.
     */
    override fun traceEvent(eventName: String, pageType: PageType, duration: Long) {
        val data = HashMap<String, Any>()
        data[KEY_PAGE_NAME] = eventName
        data[KEY_DURATION] = duration
        data[KEY_PAGE_TYPE] = pageType.name
        data[KEY_SESSION_ID] = appSessionId!!
        wwkk.dp().recordNoFireBase(RECORD_PATH, data)
        wwkk.logv(TAG, StringFog.decrypt("") + pageType + StringFog.decrypt("") + data)
    }
}

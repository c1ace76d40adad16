/*
 * Keeps a cache of ad materials for one ad session and placement, and refills it through a
 * LoadImpl in request cycles. loadAsync starts a PrepareTask that checks the request policy and
 * the no-fill limit on an executor, then either reports the current cache or moves the loader into
 * the requesting state and posts a request message to RequestHandler on the loader's looper.
 * LoadImpl answers through the ILoadImplListener callbacks here. They wrap and cache materials and
 * re-request while materials are still pending. They end the cycle through dispatchLoadResult,
 * which also clears the pending timeout. The state, counters and listener are shared by the task,
 * the handler and these callbacks; consumers read the cache through pollMaterials, peekMaterial
 * and availableCount.
 */
package com.gardavio.android.armada.request

import android.content.BroadcastReceiver
import android.content.ComponentCallbacks
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.MaterialTracker
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.impl.ILoadImplListener
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdSession
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.CacheStateRecorder
import com.gardavio.android.armada.sdk.MaterialDeduplicator
import com.gardavio.android.armada.sdk.impression.ImpressionExecutors
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import com.gardavio.android.armada.sdk.policy.PolicyState
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.android.armada.utility.TimeUtils
import com.gardavio.metis.quality.domestic.MetisRecord
import com.torrevio.slice.cut.asmr.StringFog
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Subclasses supply maxCacheCount and createMaterial. Sorting loaders with Comparable puts higher
 * eCPM first and, on equal eCPM, the lower priority value first.
 */
abstract class BaseAdLoader
/**
 * @param adSpec       AdSpec
 * @param loadImpl     Request provider
 * @param placementId  placement Id in String format
 * @param loaderIndex  The index
 */
constructor(
    /**
     * ad spec
     *
     * @see AdSession
     */
    protected var adSpec: AdSession,
    /**
     * ad request implementation
     */
    protected val loadImpl: LoadImpl,
    protected val placementId: String?,
    protected var loaderIndex: Int
) : ILoadImplListener, Comparable<BaseAdLoader> {

    // Read from loadImpl on every access rather than stored.
    protected val sspId: Int
        get() = loadImpl.getSspId()

    // Key for the no-fill, fill and corpse records. It falls back to the ad id's string when
    // placementId is null or empty; for example, an empty placementId with adId 7 gives "7".
    // checkPolicy uses placementId ?: "" instead.
    val placementKey: String?
        get() = if (TextUtils.isEmpty(placementId)) adSpec.adId.toString() else placementId

    val loaderType: IMaterialLoaderType
        get() = loadImpl.loaderType

    // Log prefix built from the type name and placementId; a null placementId is concatenated as
    // the text "null".
    val requestTag: String
        get() = loaderType.typeName + StringFog.decrypt("") + placementId + StringFog.decrypt("")

    /** Enable the loader or not */
    var enabled: Boolean = true

    /** current state */
    private var state: Int = STATE_IDLE

    /** ad material cache  */
    var cache = ConcurrentLinkedQueue<BaseMaterial>()

    // Number of materials asked for when the current cycle began, reported by reportFill on fill,
    // failure and timeout.
    private var requestedCount: Int = 0

    // When true, pollMaterials starts a refill after it hands out at least one material.
    var autoRequest: Boolean = true

    // Materials received in the current cycle; reset to 0 when a cycle begins.
    private var filledCount: Int = 0
    // Set by PrepareTask when policy or the no-fill limit blocks a request, and cleared at the
    // start of every loadAsync.
    var isRequestPending: Boolean = false

    // Materials still expected in this cycle. It starts equal to requestedCount and drops by each
    // batch size; the cycle ends once it is no longer above 0.
    private var pendingCount: Int = 0
    // Tie-breaker in compareEcpmThenPriority when eCPMs are equal; the lower value sorts first.
    var priority: Int = 0

    // Minimum seconds between the last impression and a new request or cache use; 0 or less
    // disables the check.
    private var impressionIntervalSec: Int = 0

    /** callback for ad request  */
    private var listener: LoadListener? = null

    // Maximum impressions per rolling day before requests and cache use are refused; 0 or less
    // disables the check.
    private var impressionLimit: Int = 0

    /** whether ecpm results are passed on to the listener  */
    var isNotifyEcpm: Boolean = false
    // eCPM used when the loader cannot report one, when the report fails, or when the reported
    // value is not positive.
    var fallbackEcpm: Double = 0.0

    // Minimum seconds since the last click, checked like impressionIntervalSec; 0 or less disables
    // it.
    private var clickIntervalSec: Int = 0
    // Maximum clicks per rolling day; 0 or less disables the check.
    private var clickLimit: Int = 0

    // Copied onto each material as tagValue and into every SSP record.
    var extraId: String? = null
    // Wall-clock start of the current cycle. A value of 0 means no open cycle record, so
    // reportCacheUsage is skipped and no response time is set.
    var requestStartTime: Long = 0
    // Monotonic start of the cycle, so durations are not affected by wall-clock changes;
    // dispatchLoadResult resets it to 0.
    private var requestStartElapsed: Long = 0

    // Set only through setTimeoutMinutes, in milliseconds.
    protected var timeoutMillis: Long = 0

    // Search id shared by a cycle's SSP request record, the loadImpl request and the SSP fill
    // record.
    private var cachedSearchId: String? = null

    // Created on first use and bound to the looper property, so the looper must be resolvable at
    // that moment.
    private val handler by lazy { RequestHandler(this) }
    // Number of no-fill events inside the window that blocks new requests; 0 or less disables the
    // limit.
    private var noFillCount: Int = 0

    // Length of the no-fill window in hours; 0 or less disables the limit.
    private var noFillWindowHours: Int = 0

    /** ecpm requesting status  */
    var ecpmRequested: Boolean = false
        // True from the start of a cycle until the first eCPM update or failure, so only one eCPM
        // result is taken per cycle.
        private set

    // 0 until LoadImpl reports a value; the ecpm property then prefers it over fallbackEcpm.
    private var ecpmValue: Double = 0.0

    open fun getRequestCount(): Int =
        0

    // Type of the current cycle; it is copied onto each material and into reports, and a value of
    // RF sets the force flag of request messages.
    var requestType = MtrRqTp.RT

    // Extra parameters of the current cycle; they are set on each material and merged into the
    // cache-usage report.
    var extraData: Map<String, Any>? = null

    init {
        // Registers as the LoadImpl's listener, so every load result and eCPM update of that
        // LoadImpl returns through this object.
        loadImpl.setLoadImplListener(this)
    }

    /**
     * Whether current loader is requesting
     *
     * @return true if current loader is requesting
     */
    val isRequesting: Boolean
        get() = state == STATE_REQUESTING

    // Delay of the timeout message, armed only when loadImpl supports timeouts.
    val maxTimeOutTime: Long
        get() = loadImpl.maxTimeOutTime

    // Falls back when no positive value was reported; for example, ecpmValue 0 and fallbackEcpm
    // 1.5 give 1.5.
    val ecpm: Double
        get() = if (ecpmValue > 0) ecpmValue else fallbackEcpm

    // Destroys expired materials first. It then returns 0 while the cache policy refuses use, even
    // if materials are cached.
    val availableCount: Int
        get() {
            // Expired materials are destroyed here as a side effect of reading the count.
            removeExpiredMaterials()
            return if (checkPolicy(false)) cache.size else 0
        }

    /**
     * Get the max cache duration
     *
     * @return the max cache duration
     */
    val maxCacheDuration: Long
        get() {
            // Largest remaining lifetime in the cache, or 0 when it is empty; expired materials
            // are not removed first.
            var maxCacheDuration: Long = 0
            for (material in cache) {
                val duration = material.getRemainingTime()
                if (duration > maxCacheDuration) {
                    maxCacheDuration = duration
                }
            }
            return maxCacheDuration
        }

    val maxRequestTime: Long
        get() {
            // Latest request time among cached materials, as stamped by addMaterial; 0 when the
            // cache is empty.
            var maxRequestTime: Long = 0
            for (material in cache) {
                val time = material.requestTime
                if (time > maxRequestTime) {
                    maxRequestTime = time
                }
            }
            return maxRequestTime
        }

    /**
     * The ad request tag
     *
     * @return ad request tag
     */
    protected val logKey: String
        get() = adSpec.adId.toString() + StringFog.decrypt("") + loaderIndex

    /**
     * Return the loader's looper
     *
     * @return the loader's looper
     */
    open val looper: Looper
        get() = if (loadImpl.looper != null) loadImpl.looper else HandlerThreadCache.getThread(loaderType).looper

    /** Number of materials the cache is filled up to. */
    abstract val maxCacheCount: Int

    /**
     * Set request provider dispatch listener.
     *
     * @param listener request provider callback
     */
    fun dispatchListener(listener: LoadListener?) {
        // The listener is assigned on the handler thread, the same thread where the posted
        // callbacks read it.
        handler.post { this.listener = listener }
    }

    /**
     * Wrap the loaded material.
     *
     * @param material loaded material
     */
    abstract fun createMaterial(material: MaterialImpl): BaseMaterial

    // Each call makes a new wrapper around ArmadaManager.sHostContext, so the LoadImpl's activity
    // starts and receiver calls go through CtaContextWrapper.
    private fun wrapHostContext(): Context {
        return CtaContextWrapper(ArmadaManager.sHostContext)
    }

    /**
     * Request the expected material.
     */
    open fun doRequest(context: Context, count: Int, isNotifyEcpm: Boolean) {
        // A LoadImpl that cannot report eCPM gets the fallback at once. onEcpmUpdated ignores it
        // unless ecpmRequested is set, which is the case inside a cycle.
        if (!loadImpl.supportEcpmUpdate()) {
            onEcpmUpdated(fallbackEcpm)
        }
        // Reuses the id that reportSspRequest just refreshed, so the request and its SSP records
        // share one search id.
        loadImpl.searchId = getSearchIdCached(false)
        loadImpl.choicePlacement = adSpec.choicePlacement
        loadImpl.requestMaterial(context, count, isNotifyEcpm, ArmadaManager.getInstance().getExtraParams(adSpec.adId))
    }

    // Tells loadImpl that the cycle timed out; handleTimeout calls it after the loader has already
    // ended the cycle.
    fun notifyImplTimeout() {
        loadImpl.onTimeOut()
    }

    fun supportsTimeout(): Boolean {
        return loadImpl.supportTimeOut()
    }

    /**
     * Start load asynchronously
     *
     * @param type   the request type for ad loading
     * @param notify passed on to the request message
     */
    fun loadAsync(context: Context, type: MtrRqTp, notify: Boolean, extraParams: Map<String, Any>?) {
        // Expired materials are removed before the task computes how many slots are missing. The
        // pending flag is cleared and then recomputed by PrepareTask. The task's onPostExecute
        // runs on the main thread.
        removeExpiredMaterials()
        isRequestPending = false
        PrepareTask(type, notify, extraParams).executeOnExecutor(ImpressionExecutors.getExecutor())
    }

    /**
     * Poll materials from this loader
     *
     * @param count   max number of materials to poll
     * @param validator decides which polled materials are taken
     * @return usable materials
     */
    fun pollMaterials(context: Context, count: Int, validator: MaterialDeduplicator): List<BaseMaterial> {
        // Collects the taken materials; when the cache policy refuses use, it is returned empty.
        val materials = ArrayList<BaseMaterial>()
        removeExpiredMaterials()
        // Uses the cache policy and records the rejection, unlike availableCount, which does not
        // record it.
        if (!checkPolicy(false, true)) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLog.errorFor(adSpec, StringFog.decrypt(""))
            }
            return materials
        }
        // Bounds the number of polls rather than the number of accepted materials, so fewer than
        // count can be returned.
        val toPoll = if (count > cache.size) cache.size else count
        var i = 0
        while (i < toPoll) {
            // A rejected material goes back to the tail. For example, with cache [A,B,C] and count
            // 2, if A is rejected the loop takes B and leaves [C,A].
            val material = cache.poll()
            if (material != null && validator.acceptMaterial(material)) {
                materials.add(material)
            } else if (material != null) {
                cache.add(material)
            }
            i++
        }
        // A refill starts only when something was taken and no cycle is running. It uses type RF
        // with ecpm notification off.
        if (autoRequest && !isRequesting && materials.isNotEmpty()) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLog.infoFor(adSpec, requestTag + StringFog.decrypt(""))
            }
            loadAsync(context, MtrRqTp.RF, false, null)
        }
        return materials
    }

    /**
     * Get the material ready to be sent.
     *
     * @return material of null
     */
    fun peekMaterial(): BaseMaterial? {
        // Unlike pollMaterials, a refused cache policy is only logged here in debug mode; the head
        // of the cache is still returned, or null when the cache is empty.
        removeExpiredMaterials()
        if (!checkPolicy(false) && ArmadaManager.sDebugMode) {
            ArmadaLog.errorFor(adSpec, StringFog.decrypt(""))
        }
        return cache.peek()
    }

    val notMetCondition: String?
        get() {
            // The device-wide condition is checked before the loader-specific one from loadImpl.
            if (!DeviceInfo.isConditionMet(ArmadaManager.sHostContext)) {
                return StringFog.decrypt("")
            }
            return loadImpl.notMetCondition()
        }

    /**
     * Whether the ad type matches this loader
     *
     * @return ad type matches this loader
     * @param format ad format
     * @param type ad type
     */
    fun matchesLoaderType(format: String, type: String?): Boolean {
        // The format must equal the type name. Only multi-floor types also require type to equal
        // placementId; for example, a multi-floor loader with placementId "a" and type null gives
        // false.
        val iType = loaderType
        if (iType.typeName != format) {
            return false
        }
        return if (!iType.supportMultiFloor()) {
            true
        } else type != null && type == placementId
    }

    /**
     * set ad request timeout time
     *
     * @param minute timeout in TimeUnit Minute
     */
    fun setTimeoutMinutes(minute: Int) {
        // Converts minutes to milliseconds; for example, 3 gives 180000.
        this.timeoutMillis = TimeUnit.MINUTES.toMillis(minute.toLong())
    }

    /**
     * set both real request interval and impression request interval
     *
     * @param interval    interval between requests in second
     * @param impressionLimit the limit of impression
     */
    fun setImpressionInterval(interval: Int, impressionLimit: Int) {
        // Both values are read by checkPolicy and createPolicyParams on later checks.
        this.impressionIntervalSec = interval
        this.impressionLimit = impressionLimit
    }

    /**
     * set request policy for no-fill configuration
     *
     * @param noFillCount max times of no fill
     * @param noFillWindowHours  limit during `hour` hours
     */
    fun setNoFillLimit(noFillCount: Int, noFillWindowHours: Int) {
        // Read by isNoFillExceeded at every PrepareTask run.
        this.noFillCount = noFillCount
        this.noFillWindowHours = noFillWindowHours
    }

    /**
     * set interval when user clicks
     *
     * @param retryInterval    interval between clicks in second
     * @param retryCount  limit for clicks during 1 day
     */
    fun setClickInterval(retryInterval: Int, retryCount: Int) {
        // Both values are read by checkPolicy and createPolicyParams.
        this.clickIntervalSec = retryInterval
        this.clickLimit = retryCount
    }

    /**
     * Check whether the request is rejected by policy.
     *
     * @param notify whether the check is for a new request; only then every result is recorded
     * @param recordReject record a rejection of the cache check
     * @return whether the request is allowed
     */
    private fun checkPolicy(notify: Boolean, recordReject: Boolean = false): Boolean {
        // With notify true, the policy control's request rule is checked; with notify false, its
        // cache rule is checked. The impression and click limits then apply in both modes. Results
        // are recorded only for request checks, plus cache rejections when recordReject is set.
        // Without a policy control, everything is allowed.
        val trackingInfo = HashMap<String, Any>()
        trackingInfo[StringFog.decrypt("")] = loaderType.typeName
        trackingInfo[StringFog.decrypt("")] = loaderType.platform.platformName
        val slotKey = StringFog.decrypt("")
        trackingInfo[slotKey] = placementId ?: ""
        val policyControl = ArmadaManager.sPolicyControl
        if (policyControl != null) {
            trackingInfo[StringFog.decrypt("")] = true
            trackingInfo[StringFog.decrypt("")] = impressionLimit
            trackingInfo[StringFog.decrypt("")] = impressionIntervalSec
            trackingInfo[StringFog.decrypt("")] = clickLimit
            trackingInfo[StringFog.decrypt("")] = clickIntervalSec
            val iType = loaderType
            val slotId = placementId ?: ""
            // One timestamp serves both interval checks, so they measure from the same instant.
            val now = System.currentTimeMillis()
            // The policy control may also add entries to trackingInfo before it is recorded.
            if (notify && !policyControl.checkRequestPolicy(loaderType.platform.platformName, adSpec.adId, iType.typeName, slotId, trackingInfo)) {
                trackingInfo[StringFog.decrypt("")] = false
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), trackingInfo)
                return false
            }
            if (!notify && !policyControl.checkCachePolicy(loaderType.platform.platformName, adSpec.adId, iType.typeName, slotId, trackingInfo)) {
                if (recordReject) {
                    trackingInfo[StringFog.decrypt("")] = false
                    ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), trackingInfo)
                }
                return false
            }
            // Counts impressions over the last 24 hours. For example, a limit of 5 with 5 recorded
            // impressions refuses the request.
            if (impressionLimit > 0) {
                val impressionCount = policyControl.countEvents(PolicyEvent.Impression, adSpec.adId, iType.typeName, slotId, TimeUnit.DAYS.toMillis(1))
                if (notify && ArmadaManager.sDebugMode) {
                    ArmadaLog.warnFor(adSpec, StringFog.decrypt("") + slotId + StringFog.decrypt("") + impressionCount + "" + impressionLimit)
                }
                trackingInfo[StringFog.decrypt("")] = impressionCount
                if (impressionCount >= impressionLimit) {
                    if (notify) {
                        trackingInfo[StringFog.decrypt("")] = false
                        trackingInfo[StringFog.decrypt("")] = StringFog.decrypt("")
                        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), trackingInfo)
                    }
                    return false
                }
            }
            if (impressionIntervalSec > 0) {
                val lastImpTime = policyControl.getLastEventTime(PolicyEvent.Impression, adSpec.adId, iType.typeName, slotId)
                val interval = now - lastImpTime
                if (notify && ArmadaManager.sDebugMode && lastImpTime > 0) {
                    ArmadaLog.warnFor(adSpec, StringFog.decrypt("") + slotId + StringFog.decrypt("") + " " + interval + "" + impressionIntervalSec * 1000L)
                }
                trackingInfo[StringFog.decrypt("")] = interval
                // A last time of 0 (none recorded) or a time later than now skips the check. For
                // example, an interval of 30 s with an impression 12000 ms ago gives 12000 <
                // 30000, so the request is refused.
                if (lastImpTime in 1L..now && interval < impressionIntervalSec * 1000L) {
                    if (notify) {
                        trackingInfo[StringFog.decrypt("")] = false
                        trackingInfo[StringFog.decrypt("")] = StringFog.decrypt("")
                        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), trackingInfo)
                    }
                    return false
                }
            }
            // Same rolling-day rule as impressions, applied to clicks.
            if (clickLimit > 0) {
                val clickCount = policyControl.countEvents(PolicyEvent.Click, adSpec.adId, iType.typeName, slotId, TimeUnit.DAYS.toMillis(1))
                if (notify && ArmadaManager.sDebugMode) {
                    ArmadaLog.warnFor(adSpec, StringFog.decrypt("") + slotId + StringFog.decrypt("") + clickCount + "" + clickLimit)
                }
                trackingInfo[StringFog.decrypt("")] = clickCount
                if (clickCount >= clickLimit) {
                    if (notify) {
                        trackingInfo[StringFog.decrypt("")] = false
                        trackingInfo[StringFog.decrypt("")] = StringFog.decrypt("")
                        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), trackingInfo)
                    }
                    return false
                }
            }
            if (clickIntervalSec > 0) {
                val lastClickTime = policyControl.getLastEventTime(PolicyEvent.Click, adSpec.adId, iType.typeName, slotId)
                val interval = now - lastClickTime
                if (notify && ArmadaManager.sDebugMode && lastClickTime > 0) {
                    ArmadaLog.warnFor(adSpec, StringFog.decrypt("") + slotId + StringFog.decrypt("") + " " + interval + "" + clickIntervalSec * 1000L)
                }
                trackingInfo[StringFog.decrypt("")] = interval
                // Same bounds as the impression interval. For example, an interval of 10 s with a
                // click 4000 ms ago is refused.
                if (lastClickTime in 1L..now && interval < clickIntervalSec * 1000L) {
                    if (notify) {
                        trackingInfo[StringFog.decrypt("")] = false
                        trackingInfo[StringFog.decrypt("")] = StringFog.decrypt("")
                        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), trackingInfo)
                    }
                    return false
                }
            }
            // Only request checks record the allowed result; cache checks stay silent when they
            // pass.
            if (notify) {
                trackingInfo[StringFog.decrypt("")] = true
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), trackingInfo)
            }
            return true
        }
        // With no policy control, a request check records that no policy applied, and the check
        // passes.
        if (notify) {
            trackingInfo[StringFog.decrypt("")] = true
            trackingInfo[StringFog.decrypt("")] = false
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), trackingInfo)
        }
        return true
    }

    /**
     * Check whether the request is rejected by no fill policy.
     *
     * @return whether too many no fills happened in the configured window
     */
    private val isNoFillExceeded: Boolean
        get() {
            // For example, a count of 3 and a window of 2 hours become 7200000 ms, and three
            // no-fill events in that time block new requests until onLoadSucceed clears them.
            if (noFillCount <= 0 || noFillWindowHours <= 0) {
                return false
            }
            val policyControl = ArmadaManager.sPolicyControl
            val count = noFillCount
            val window = TimeUnit.HOURS.toMillis(noFillWindowHours.toLong())
            if (policyControl != null) {
                // Uses placementKey, the same key under which onLoadFailed records and
                // onLoadSucceed clears no-fill events.
                if (policyControl.countEvents(PolicyEvent.NoFill, adSpec.adId, loaderType.typeName, placementKey
                                ?: "", window) >= count) {
                    return true
                }
            }
            return false
        }

    // Destroys the LoadImpl and every cached material, then empties the cache; handler messages
    // and state are left as they are.
    fun destroy() {
        loadImpl.destroy()
        for (material in cache) {
            material.destroy()
        }
        cache.clear()
    }

    // Keeps the index on already cached materials in step with the loader's new position.
    fun updateLoaderIndex(index: Int) {
        for (material in cache) {
            material.index = index
        }
        loaderIndex = index
    }

    /**
     * Interface for BaseAdLoader dispatched from RequestProvider.
     */
    interface LoadListener {
        /**
         * Request finished with materials available.
         */
        fun onMaterialsReady()

        /**
         * Request finished without materials.
         */
        fun onMaterialsFailed()

        /**
         * Ecpm updated.
         */
        fun onEcpmReady()

        /**
         * Ecpm update failed.
         */
        fun onEcpmFailed()

        /**
         * Materials arrived while more are still pending.
         */
        fun onPartialReady()
    }

    /**
     * The event handler for managing the BaseAdLoader.
     */
    class RequestHandler(private val loader: BaseAdLoader) : Handler(loader.looper) {

        /**
         * Runs on the loader's looper, so request reporting and timeouts are serialised with the
         * posted listener callbacks.
         */
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_REQUEST -> {
                    val data = msg.data
                    // A message without a bundle counts as both flags false.
                    val notify = data != null && data.getBoolean(KEY_NOTIFY, false)
                    val force = data != null && data.getBoolean(KEY_FORCE, false)
                    loader.reportRequest(notify, force)
                }
                MSG_TIMEOUT -> {
                    loader.handleTimeout()
                }
            }
        }

        /**
         * Send request message
         *
         * @param notify passed on to the material request
         * @param preload whether the request type is a refill
         */
        fun sendRequest(notify: Boolean, preload: Boolean) {
            // The force flag carries whether the cycle's type is RF; reportRequest records it.
            val msg = Message()
            msg.what = MSG_REQUEST
            val data = Bundle()
            data.putBoolean(KEY_NOTIFY, notify)
            data.putBoolean(KEY_FORCE, preload)
            msg.data = data
            sendMessage(msg)
        }

        fun sendTimeoutDelayed(timeoutMillis: Long) {
            // Cancelled by dispatchLoadResult and at the start of a new cycle; while it is
            // pending, it ends the cycle as a timeout.
            sendEmptyMessageDelayed(MSG_TIMEOUT, timeoutMillis)
        }

        companion object {

            const val MSG_REQUEST = 1
            const val MSG_TIMEOUT = 2
            private val KEY_NOTIFY = StringFog.decrypt("")
            private val KEY_FORCE = StringFog.decrypt("")
        }

    }

    // Context handed to the LoadImpl for requests. Activity starts are routed to
    // loadImpl.startCTAActivity with the base context instead of being started here.
    private inner class CtaContextWrapper internal constructor(context: Context?) : ContextWrapper(context) {

        override fun startActivity(intent: Intent) {
            loadImpl.startCTAActivity(baseContext, intent)
        }

        /**
         * A registration that throws IllegalArgumentException is printed and yields null instead
         * of propagating.
         */
        override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter): Intent? {
            return try {
                baseContext.registerReceiver(receiver, filter)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                null
            }

        }

        /**
         * Unregistering a receiver that was never registered throws IllegalArgumentException,
         * which is printed and swallowed.
         */
        override fun unregisterReceiver(receiver: BroadcastReceiver) {
            try {
                baseContext.unregisterReceiver(receiver)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }

        }

        /**
         * Returns the wrapper itself, so code that asks for the application context still gets
         * these overrides.
         */
        override fun getApplicationContext(): Context {
            return this
        }

        /**
         * super.getApplicationContext bypasses the override above, so the callbacks go to the base
         * context's application context.
         */
        override fun registerComponentCallbacks(callback: ComponentCallbacks) {
            super.getApplicationContext().registerComponentCallbacks(callback)
        }

        override fun unregisterComponentCallbacks(callback: ComponentCallbacks) {
            super.getApplicationContext().unregisterComponentCallbacks(callback)
        }
    }

    // Runs the policy and no-fill checks off the main thread, then starts or ends a cycle on the
    // main thread.
    private inner class PrepareTask internal constructor(private val requestType: MtrRqTp,
                                                         private val notify: Boolean,
                                                         private val extraParams: Map<String, Any>?) : AsyncTask<Any, Void, Boolean>() {

        protected override fun doInBackground(vararg params: Any): Boolean? {
            return prepareInBackground(*params)
        }

        override fun onPostExecute(loaded: Boolean?) {
            onPrepared(loaded)
        }

        /**
         * The no-fill check and its record come first. The request policy check then records its
         * own result. isRequestPending reflects only policy blocks, while couldRequest also needs
         * the platform to be initialised.
         */
        protected fun prepareInBackground(vararg params: Any): Boolean? {
            val platform = loadImpl.loaderType.platform
            val noFillExceeded = isNoFillExceeded
            if (noFillExceeded && ArmadaManager.sDataCollect != null) {
                val trackingInfo = HashMap<String, Any>()
                trackingInfo[StringFog.decrypt("")] = adSpec.adId
                if (placementId != null) {
                    trackingInfo[StringFog.decrypt("")] = placementId
                }
                trackingInfo[StringFog.decrypt("")] = loaderType.typeName
                ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), trackingInfo)
            }
            // checkPolicy is evaluated first, so the request-policy record is made even when the
            // no-fill limit already blocks the request.
            val policy = checkPolicy(true) && !noFillExceeded

            isRequestPending = !policy
            val couldRequest = platform.isInitialized && policy

            if (couldRequest) {
                val sdkVersion = DeviceInfo.getSdkVersion(platform.platformName)
                val trackingInfo = HashMap<String, Any>()
                trackingInfo[StringFog.decrypt("")] = platform.platformName
                trackingInfo[StringFog.decrypt("")] = sdkVersion.first
                trackingInfo[StringFog.decrypt("")] = sdkVersion.second
                trackingInfo[StringFog.decrypt("")] = adSpec.adId
                if (placementId != null) {
                    trackingInfo[StringFog.decrypt("")] = placementId
                }
                trackingInfo[StringFog.decrypt("")] = loaderType.typeName
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), trackingInfo)
            }
            return couldRequest
        }

        /**
         * Runs on the main thread after the background checks. The cycle's state is only changed
         * when no request is running.
         */
        protected fun onPrepared(loaded: Boolean?) {
            if (false == loaded) {
                if (ArmadaManager.sDebugMode) {
                    if (loadImpl.loaderType.platform.isInitialized) {
                        ArmadaLog.errorFor(adSpec, StringFog.decrypt(""))
                    } else {
                        ArmadaLog.errorFor(adSpec,
                                StringFog.decrypt("") + loadImpl.loaderType.platform.platformName + StringFog.decrypt(""))
                    }
                }
                // a request under way keeps its state and timeout, and ends on its own
                if (state != STATE_REQUESTING) {
                    notifyEcpmIfReady()
                    dispatchLoadResult(false)
                }
                return
            }
            // Missing slots; for example, maxCacheCount 3 with 1 cached material asks for 2.
            val count = maxCacheCount - cache.size
            // If a cycle is already running, this prepared request is dropped, and the running
            // cycle continues.
            if (state != STATE_REQUESTING) {
                if (count > 0) {
                    state = STATE_REQUESTING
                    ecpmRequested = true
                    requestedCount = count
                    filledCount = 0
                    pendingCount = count
                    // Clears any timeout or request left over from the previous cycle before the
                    // new counters take effect.
                    handler.removeMessages(RequestHandler.MSG_TIMEOUT)
                    handler.removeMessages(RequestHandler.MSG_REQUEST)
                    this@BaseAdLoader.requestType = requestType
                    this@BaseAdLoader.extraData = extraParams
                    requestStartTime = System.currentTimeMillis()
                    requestStartElapsed = SystemClock.elapsedRealtime()
                    CacheStateRecorder.recordRequestStart(adSpec.adId, loaderType.typeName, placementId
                            ?: "")
                    // The request record is kept on loadImpl; addMaterial copies it into each
                    // material and reportFill closes it.
                    val requestMsg = MetisRecord.createRequest(loadImpl.loaderType.platform.getVersion(), adSpec.adId,
                            loadImpl.getSspId(), placementId, loaderType.typeName, count)
                    loadImpl.setRequestMsg(requestMsg)
                    Log.i(StringFog.decrypt(""), StringFog.decrypt("") + loadImpl.loaderType.typeName)
                    handler.sendRequest(notify, MtrRqTp.RF == this@BaseAdLoader.requestType)
                } else {
                    // The cache is already full, so the cycle ends as a success without any
                    // network request.
                    notifyEcpmIfReady()
                    dispatchLoadResult(true)
                }
            }
        }
    }

    // Runs for the first request and for each follow-up while materials are still pending, always
    // asking for pendingCount.
    private fun reportRequest(notify: Boolean, force: Boolean) {
        // The SSP request record refreshes the search id before doRequest, so loadImpl.searchId
        // receives the fresh id.
        reportSspRequest(pendingCount)
        MetisRecord.onSingleAdFetch(loadImpl.getSspId(), placementId)
        if (ArmadaManager.sDebugMode) {
            ArmadaLog.warnFor(adSpec, requestTag + StringFog.decrypt(""))
        }
        if (placementId != null) {
            ArmadaManager.sSettings?.setLastRequestTime(placementId, TimeUtils.now())
        }
        val trackingInfo = createBaseParams()
        trackingInfo[StringFog.decrypt("")] = pendingCount
        trackingInfo[StringFog.decrypt("")] = force
        val policyCostKey = StringFog.decrypt("")
        val start = System.currentTimeMillis()
        // The time spent building the policy parameters is measured and reported with them.
        trackingInfo.putAll(createPolicyParams())
        trackingInfo[policyCostKey] = System.currentTimeMillis() - start
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), trackingInfo)
        // The timeout is armed after doRequest. The Request event is recorded last, so
        // createPolicyParams measures the gap since the previous request.
        doRequest(wrapHostContext(), pendingCount, notify)
        if (supportsTimeout()) {
            handler.sendTimeoutDelayed(maxTimeOutTime)
        }
        ArmadaManager.sPolicyControl?.recordEvent(PolicyEvent.Request, loaderType.platform.platformName, loaderType.typeName,
                adSpec.adId, placementId ?: "")
    }

    // Acts only while a cycle is running. It reports zero filled, ends the cycle as failed, and
    // only then tells loadImpl; results arriving later find the loader no longer requesting.
    private fun handleTimeout() {
        if (state == STATE_REQUESTING) {
            reportFill(ERROR_TIMEOUT, requestedCount, 0, StringFog.decrypt(""))
            dispatchLoadResult(false)
            notifyImplTimeout()
        }
    }

    // Closes the cycle by recording its duration, cancelling the timeout, setting the state and
    // posting the listener callback. Callers run reportFill first because it reads
    // requestStartElapsed before the reset here.
    private fun dispatchLoadResult(success: Boolean) {
        CacheStateRecorder.recordRequestEnd(adSpec.adId, loaderType.typeName, placementId
                ?: "", SystemClock.elapsedRealtime() - requestStartElapsed)
        requestStartElapsed = 0
        handler.removeMessages(RequestHandler.MSG_TIMEOUT)
        if (success) {
            state = STATE_FILLED
            handler.post { if (listener != null) listener!!.onMaterialsReady() }
            if (ArmadaManager.sDebugMode) {
                ArmadaLog.warnFor(adSpec, requestTag + StringFog.decrypt(""))
            }
        } else {
            state = STATE_IDLE
            handler.post { if (listener != null) listener!!.onMaterialsFailed() }
            if (ArmadaManager.sDebugMode) {
                ArmadaLog.errorFor(adSpec, requestTag + StringFog.decrypt(""))
            }
        }
    }

    // A single material goes through the list path, so both forms share the cycle logic.
    override fun onLoadSucceed(material: MaterialImpl) {
        val list = ArrayList<MaterialImpl>()
        list.add(material)
        onLoadSucceed(list)
    }

    override fun onLoadSucceed(materials: List<MaterialImpl>) {
        val tracker = MaterialTracker.getMaterialTracker(adSpec.adId)
        if (tracker != null) {
            tracker.fillTime = System.currentTimeMillis()
            if (tracker.timeout) {
                if (ArmadaManager.sUtility?.optionalUsageEnabled() == true) {
                    ArmadaManager.sDataCollect?.recordData(tracker.dataPath, tracker.toDataMap())
                }
            }
        }
        // Materials arriving after the cycle ended, for example after a timeout, are destroyed
        // rather than cached, with one record per material.
        if (state != STATE_REQUESTING) {
            for (material in materials) {
                material.destroy()
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), createBaseParams())
            }
            return
        }
        // For example, 3 requested and a batch of 2 leave 1 pending; this triggers onPartialReady
        // and a follow-up request for 1.
        pendingCount -= materials.size
        if (ArmadaManager.sDebugMode) {
            ArmadaLog.infoFor(adSpec, requestTag + StringFog.decrypt("") + materials.size)
        }
        cache.isEmpty()
        var hasAdded = false
        for (material in materials) {
            if (addMaterial(material)) {
                hasAdded = true
            }
        }
        reportCacheUsage(true, 0)
        reportSspFill(materials.size)
        val trackingInfo = createBaseParams()
        trackingInfo[StringFog.decrypt("")] = materials.size
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), trackingInfo)
        filledCount += materials.size
        // A fill resets the no-fill history that isNoFillExceeded counts, then records the fill
        // for the 30-minute count in reportFill.
        ArmadaManager.sPolicyControl?.clearEvents(PolicyEvent.NoFill, adSpec.adId, loaderType.typeName, placementKey ?: "")
        ArmadaManager.sPolicyControl?.recordEvent(PolicyEvent.Fill, loaderType.platform.platformName, loaderType.typeName, adSpec.adId, placementKey ?: "")
        if (pendingCount > 0) {
            if (hasAdded) {
                dispatchPartialReady()
            }
            // The follow-up keeps the cycle's RF flag but never asks for eCPM notification.
            handler.sendRequest(false, MtrRqTp.RF == requestType)
        } else {
            reportFill(CODE_FILLED, requestedCount, filledCount, StringFog.decrypt(""))
            dispatchLoadResult(true)
        }
    }

    // Skipped when no cycle start time is set. Reports of internal ad specs go to the internal
    // channel.
    private fun reportCacheUsage(success: Boolean, noFillReason: Int) {
        if (requestStartTime <= 0) return
        val trackingInfo = HashMap<String, Any>()
        trackingInfo[StringFog.decrypt("")] = adSpec.adId
        trackingInfo[StringFog.decrypt("")] = loaderType.typeName
        if (placementId != null) {
            trackingInfo[StringFog.decrypt("")] = placementId
        }
        trackingInfo[StringFog.decrypt("")] = ArmadaManager.getInstance().getArmadaConfigVersionTimestamp(adSpec.adId)
        trackingInfo[StringFog.decrypt("")] = success
        trackingInfo[StringFog.decrypt("")] = noFillReason
        trackingInfo[StringFog.decrypt("")] = System.currentTimeMillis() - requestStartTime
        val hostContext = ArmadaManager.sHostContext
        if (hostContext != null) {
            trackingInfo[StringFog.decrypt("")] = DeviceInfo.getNetworkState(hostContext)
            trackingInfo[StringFog.decrypt("")] = DeviceInfo.getDeviceState(hostContext)
        }
        trackingInfo[StringFog.decrypt("")] = requestType.typeName
        val extras = this.extraData
        if (extras != null) {
            trackingInfo.putAll(extras)
        }
        ArmadaManager.getInstance().recordCacheCount(trackingInfo)
        if (adSpec.isInternal) {
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), trackingInfo)
        } else {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), trackingInfo)
        }
        // a fill's SSP record (reportSspFill, next) reads the start time, then clears it
        if (!success) requestStartTime = 0
    }

    // The request record kept on loadImpl is closed before the optional usage report.
    private fun reportFill(code: Int, requested: Int, filled: Int, reason: String?) {
        MetisRecord.onAdFilled(loadImpl.requestMsg, filled, code, reason)
        if (ArmadaManager.sUtility?.optionalUsageEnabled() == true) {
            val trackingInfo = HashMap<String, Any>()
            trackingInfo[StringFog.decrypt("")] = adSpec.adId
            trackingInfo[StringFog.decrypt("")] = placementKey ?: ""
            // Duration measured from the monotonic start time, which must still be set when this
            // runs.
            trackingInfo[StringFog.decrypt("")] = SystemClock.elapsedRealtime() - requestStartElapsed
            trackingInfo[StringFog.decrypt("")] = requested
            trackingInfo[StringFog.decrypt("")] = filled
            trackingInfo[StringFog.decrypt("")] = code
            val policyControl = ArmadaManager.sPolicyControl
            if (policyControl != null) {
                // Counts fills over the last 30 minutes for the same placement.
                val fillCount = policyControl.countEvents(PolicyEvent.Fill, adSpec.adId, loaderType.typeName, placementId
                        ?: "", TimeUnit.MINUTES.toMillis(30))
                // Time since the last request recorded by reportRequest; -1 when none is known.
                val lastReport = if (placementId != null) ArmadaManager.sSettings?.getLastRequestTime(placementId) ?: 0L else 0L
                trackingInfo[StringFog.decrypt("")] = fillCount
                if (lastReport > 0) {
                    trackingInfo[StringFog.decrypt("")] = TimeUtils.now() - lastReport
                } else {
                    trackingInfo[StringFog.decrypt("")] = -1
                }
                trackingInfo[StringFog.decrypt("")] = loaderType.typeName
            }
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), trackingInfo)
        }
    }

    // The message becomes the class's simple name and the throwable message; for example, an
    // IOException with message "reset" gives "IOException reset".
    override fun onLoadFailed(throwable: Throwable) {
        this.onLoadFailed(ERROR_LOAD_FAILED,
                throwable.javaClass.simpleName + " " + throwable.message)
    }

    override fun onLoadFailed(errorCode: Int) {
        this.onLoadFailed(errorCode, null)
    }

    // The NoFill event and cache usage are recorded before the state check, so late failures also
    // count toward the no-fill limit.
    override fun onLoadFailed(errorCode: Int, message: String?) {
        val tracker = MaterialTracker.getMaterialTracker(adSpec.adId)
        if (tracker != null) {
            tracker.errorTime = System.currentTimeMillis()
            tracker.errorReason = StringFog.decrypt("")
            if (ArmadaManager.sUtility?.optionalUsageEnabled() == true) {
                ArmadaManager.sDataCollect?.recordData(tracker.dataPath, tracker.toDataMap())
            }
        }
        reportCacheUsage(false, errorCode)
        val slotKey = placementKey ?: ""
        ArmadaManager.sPolicyControl?.recordEvent(PolicyEvent.NoFill, loaderType.platform.platformName, loaderType.typeName, adSpec.adId, slotKey)
        // A failure outside a running cycle is only recorded; state and listener are untouched.
        if (state != STATE_REQUESTING) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), createBaseParams())
            return
        }
        if (ArmadaManager.sDebugMode) {
            if (TextUtils.isEmpty(message)) {
                ArmadaLog.infoFor(adSpec, requestTag + StringFog.decrypt("") + errorCode)
            } else {
                ArmadaLog.infoFor(adSpec, requestTag + StringFog.decrypt("") + errorCode + StringFog.decrypt("") + message)
            }
        }
        val trackingInfo = createBaseParams()
        trackingInfo[StringFog.decrypt("")] = errorCode
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), trackingInfo)
        // If usable materials remain after expiry and the cache policy, the cycle ends as a
        // success even though this batch failed.
        if (availableCount > 0) {
            reportFill(errorCode, requestedCount, filledCount, message)
            dispatchLoadResult(true)
        } else {
            reportFill(errorCode, requestedCount, 0, message)
            dispatchLoadResult(false)
        }
    }

    override fun onLoadFailed(message: String?) {
        this.onLoadFailed(ERROR_LOAD_FAILED, message)
    }

    // For example, an unreported value of 0 forwards fallbackEcpm. onEcpmUpdated ignores it when
    // no eCPM is awaited.
    private fun notifyEcpmIfReady() {
        val value = ecpmValue
        if (value <= 0) {
            onEcpmUpdated(fallbackEcpm)
        } else {
            onEcpmUpdated(value)
        }
    }

    // Only the first result of a cycle is taken. isNotifyEcpm is read when the posted runnable
    // runs, not when it is posted.
    override fun onEcpmUpdated(ecpm: Double) {
        if (ecpmRequested) {
            ecpmValue = ecpm
            ecpmRequested = false
            if (ArmadaManager.sDebugMode) {
                ArmadaLog.infoFor(adSpec, requestTag + StringFog.decrypt("") + ecpm)
            }
            handler.post { if (isNotifyEcpm && listener != null) listener!!.onEcpmReady() }
        }
    }

    // A failure stores fallbackEcpm, so the ecpm property and sorting still have a value.
    override fun onEcpmUpdateFailed() {
        if (ecpmRequested) {
            ecpmValue = fallbackEcpm
            ecpmRequested = false
            if (ArmadaManager.sDebugMode) {
                ArmadaLog.infoFor(adSpec, requestTag + StringFog.decrypt(""))
            }
            handler.post { if (isNotifyEcpm && listener != null) listener!!.onEcpmFailed() }
        }
    }

    // Records the event name and error code with the loader's index and type; placementKey is
    // added only when it is non-null.
    override fun recordErrorCode(event: String, errorCode: Int) {
        val trackingInfo = HashMap<String, Any>()
        trackingInfo[StringFog.decrypt("")] = adSpec.adId
        trackingInfo[StringFog.decrypt("")] = loaderIndex
        trackingInfo[StringFog.decrypt("")] = loaderType.typeName
        val key = placementKey
        if (key != null) {
            trackingInfo[StringFog.decrypt("")] = key
        }
        trackingInfo[StringFog.decrypt("")] = errorCode
        if (adSpec.isInternal) {
            ArmadaManager.sDataCollect?.recordInternalData(event, trackingInfo)
        } else {
            ArmadaManager.sDataCollect?.recordData(event, trackingInfo)
        }
    }

    /**
     * Add the material to the caches.
     *
     * @param material material
     * @return successfully added or not
     */
    open fun addMaterial(material: MaterialImpl): Boolean {
        // The open default accepts every material; onLoadSucceed treats any true result as new
        // content for the partial-ready callback.
        val baseMaterial = createMaterial(material)
        // This time is what maxRequestTime reports and what the corpse record stores next to the
        // cycle start.
        baseMaterial.requestTime = TimeUtils.now()
        baseMaterial.slotId = placementId
        baseMaterial.loaderType = loaderType
        baseMaterial.tagValue = extraId
        baseMaterial.requestType = requestType
        baseMaterial.extras = extraData
        val requestMsg = loadImpl.requestMsg
        if (requestMsg != null) {
            baseMaterial.updateRequestState(requestMsg)
        }
        val searchId = material.searchId
        if (searchId != null) {
            // A search id from the loaded material overrides the wrapper's unique id.
            baseMaterial.setUniqueId(searchId)
        }
        // Records the material with the cycle start and its own request time.
        if (placementKey != null) {
            val key = placementKey
            if (key != null) {
                val corpseCollector = ArmadaManager.getInstance().corpseCollector
                corpseCollector?.addRecord(adSpec.adId, key, baseMaterial.getUniqueId(), requestStartTime, baseMaterial.requestTime)
            }
        }
        cache.add(baseMaterial)
        return true
    }

    // Expired materials are collected and removed afterwards rather than during the iteration, and
    // each is destroyed before removal.
    private fun removeExpiredMaterials() {
        val expired = ArrayList<BaseMaterial>()
        for (material in cache) {
            if (material.isExpired) {
                material.destroy()
                expired.add(material)
            }
        }
        cache.removeAll(expired)
    }

    // Signals that some materials arrived while the cycle still awaits more.
    private fun dispatchPartialReady() {
        handler.post { if (listener != null) listener!!.onPartialReady() }
        if (ArmadaManager.sDebugMode) {
            ArmadaLog.errorFor(adSpec, requestTag + StringFog.decrypt(""))
        }
    }

    // Common fields of most records: ad id, placement key (empty when null) and type name.
    private fun createBaseParams(): HashMap<String, Any> {
        val trackingInfo = HashMap<String, Any>()
        trackingInfo[StringFog.decrypt("")] = adSpec.adId
        trackingInfo[StringFog.decrypt("")] = placementKey ?: ""
        trackingInfo[StringFog.decrypt("")] = loaderType.typeName
        return trackingInfo
    }

    // A LinkedHashMap keeps the insertion order of the keys. A platform without a state gets a
    // default PolicyState, and that case is flagged.
    private fun createPolicyParams(): Map<String, Any> {
        val trackingInfo = LinkedHashMap<String, Any>()
        val control = ArmadaManager.sPolicyControl
        if (control != null) {
            var state: PolicyState? = control.getPolicyStates()[loaderType.platform.platformName]
            trackingInfo[StringFog.decrypt("")] = state == null
            if (state == null) {
                state = PolicyState()
            }
            trackingInfo[StringFog.decrypt("")] = state.sdkToggle()
            trackingInfo[StringFog.decrypt("")] = state.slotToggle()
            trackingInfo[StringFog.decrypt("")] = state.startupReady()
            trackingInfo[StringFog.decrypt("")] = state.startupStatus()
            trackingInfo[StringFog.decrypt("")] = state.startupCount()
            trackingInfo[StringFog.decrypt("")] = state.startupMessage().toString()
            trackingInfo[StringFog.decrypt("")] = impressionLimit
            trackingInfo[StringFog.decrypt("")] = impressionIntervalSec
            trackingInfo[StringFog.decrypt("")] = clickLimit
            trackingInfo[StringFog.decrypt("")] = clickIntervalSec
            trackingInfo[StringFog.decrypt("")] = control.countPlatformEvents(PolicyEvent.Request, loaderType.platform.platformName, TimeUnit.MINUTES.toMillis(30))
            trackingInfo[StringFog.decrypt("")] = control.countPlatformEvents(PolicyEvent.Impression, loaderType.platform.platformName, TimeUnit.DAYS.toMillis(1))
            trackingInfo[StringFog.decrypt("")] = control.countPlatformEvents(PolicyEvent.Click, loaderType.platform.platformName, TimeUnit.DAYS.toMillis(1))
            trackingInfo[StringFog.decrypt("")] = control.countPlatformEvents(PolicyEvent.FastClick, loaderType.platform.platformName, TimeUnit.DAYS.toMillis(1))
            val requestKey = StringFog.decrypt("")
            val now = System.currentTimeMillis()
            // Time since the last request for this placement, as returned by the policy control.
            trackingInfo[requestKey] = now - control.getLastEventTime(PolicyEvent.Request, adSpec.adId, loaderType.typeName, placementKey ?: "")
            trackingInfo[StringFog.decrypt("")] = control.countEvents(PolicyEvent.Click, adSpec.adId, loaderType.typeName, placementKey
                    ?: "", TimeUnit.DAYS.toMillis(1))
            trackingInfo[StringFog.decrypt("")] = control.countEvents(PolicyEvent.Impression, adSpec.adId, loaderType.typeName, placementKey
                    ?: "", TimeUnit.DAYS.toMillis(1))
            val impressionKey = StringFog.decrypt("")
            val nowImpression = System.currentTimeMillis()
            trackingInfo[impressionKey] = nowImpression - control.getLastEventTime(PolicyEvent.Impression, adSpec.adId, loaderType.typeName, placementKey
                    ?: "")
            val clickKey = StringFog.decrypt("")
            val nowClick = System.currentTimeMillis()
            trackingInfo[clickKey] = nowClick - control.getLastEventTime(PolicyEvent.Click, adSpec.adId, loaderType.typeName, placementKey
                    ?: "")
        }
        return trackingInfo
    }

    /**
     * Returns the cached search id, generating a new one when missing or on refresh.
     *
     * @param refresh generate a new search id
     */
    private fun getSearchIdCached(refresh: Boolean): String? {
        // A new id is made when none exists or refresh is true; reportSspRequest refreshes it and
        // reportSspFill reuses it.
        if (cachedSearchId == null || refresh) {
            cachedSearchId = DeviceInfo.generateSearchId(adSpec.adId)
        }
        return cachedSearchId
    }

    // Records the requested count with a freshly generated search id.
    private fun reportSspRequest(count: Int) {
        val info = SSPInfo(SSPInfo.ACTION_REQUEST, adSpec.adId,
                sspId, getSearchIdCached(true), placementId, extraId, null)
        info.setAdn(count)
        info.addInBuffer()
    }

    // Sets the response time only while a start time is set, then clears the start time so later
    // batches do not report it again.
    private fun reportSspFill(count: Int) {
        val info = SSPInfo(SSPInfo.ACTION_FILL, adSpec.adId,
                sspId, getSearchIdCached(false), placementId, extraId, null)
        info.setAdn(count)
        if (requestStartTime > 0) {
            info.responseTime = TimeUtils.now() - requestStartTime
            requestStartTime = 0
        }
        info.addInBuffer()
    }

    // Delegates so that subclasses can change the ordering by overriding compareEcpmThenPriority.
    override fun compareTo(other: BaseAdLoader): Int {
        return compareEcpmThenPriority(other)
    }

    /**
     * Compare ecpm then priority.
     *
     * @param other other object
     * @return compare result
     */
    open fun compareEcpmThenPriority(other: BaseAdLoader): Int {
        // For example, eCPM 2.0 against 1.5 returns -1, so this loader sorts first. With equal
        // eCPM and priorities 1 and 3, it returns -2.
        val diff = ecpm - other.ecpm
        if (diff > 0) {
            return -1
        } else if (diff < 0) {
            return 1
        }
        return priority - other.priority
    }

    companion object {

        /** Loader is idle  */
        private val STATE_IDLE = 0
        /** Loader is requesting  */
        private val STATE_REQUESTING = 1

        /** Loader ready to poll  */
        private val STATE_FILLED = 2

        /** Material request timeout  */
        private const val ERROR_TIMEOUT = -2001
        /** All requested materials filled  */
        private const val CODE_FILLED = -2002
        /**
         * Code used for throwable and message-only failures.
         */
        private const val ERROR_LOAD_FAILED = -2003
        private val singleThreadExecutor = Executors.newSingleThreadExecutor()
    }
}

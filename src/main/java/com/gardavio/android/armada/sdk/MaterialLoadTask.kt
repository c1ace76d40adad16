/*
 * Tracks one load request for a material id, from creation until success, failure or cancel, and
 * collects its metrics in a map that is sent once. The loader calls startTiming and then onLoaded
 * for each loaded material. The first onLoaded schedules a main-thread timeout for whatever is
 * left of the time budget. recordResult, notifyFailure and cancel post callback delivery and
 * timeout removal to the main thread, then call reportData. reportData sends a copy of the map and
 * stops all later putData writes.
 */
package com.gardavio.android.armada.sdk

import android.os.Handler
import android.os.Looper
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.LoadMultiMaterialCallBack
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.DeviceStateUtil
import com.gardavio.android.armada.utility.TimeUtil
import com.torrevio.slice.cut.asmr.StringFog
import java.util.concurrent.ConcurrentHashMap

class MaterialLoadTask(private val materialId: Int) {

    var isLoading: Boolean = false
        private set
    var isSucceeded = false
        private set
    private var callback: LoadMaterialCallBack? = null
    private var mtrRqTp = MtrRqTp.RT
    private var extras = HashMap<String, Any>()
    var isPending = false
        private set
    private var timeoutMillis: Long = 0
    private var startTime: Long = 0
    private var loadCount = 0
    private var loadMoreCount = 0
    private var loadedIndex: Int = 0
    private var isReported: Boolean = false
    private var isTimingLoad = false
    private var isCancelled: Boolean = false

    /**
     * ConcurrentHashMap rejects null values, so putData's non-null Any parameter matters here.
     */
    private val data = ConcurrentHashMap<String, Any>()

    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * adsSource is looked up when the timeout fires; if none is found, the timeout does nothing.
     */
    private val timeoutTask: Runnable = object: Runnable {
        override fun run() {
            adsSource?.onLoadTimeout(this@MaterialLoadTask)
        }
    }

    /**
     * Resolved through ArmadaManager on every access rather than cached, so it can become null
     * later.
     */
    val adsSource: AdsSource?
        get() = ArmadaManager.instance.findAdsSource(materialId)

    init {
        isLoading = true
        putData(StringFog.decrypt(""), materialId)
        putData(StringFog.decrypt(""),
            ArmadaManager.instance.getArmadaConfigVersionTimestamp(materialId))
    }

    fun setLoading(loading: Boolean) {
        isLoading = loading
    }

    fun setSucceeded(succeeded: Boolean) {
        isSucceeded = succeeded
    }

    fun setCallback(callback: LoadMaterialCallBack?) {
        this.callback = callback
    }

    fun getCallback(): LoadMaterialCallBack? {
        return callback
    }

    fun setRequestType(requestType: MtrRqTp) {
        mtrRqTp = requestType
    }

    fun getRequestType(): MtrRqTp {
        return mtrRqTp
    }

    fun setExtras(extras: HashMap<String, Any>) {
        this.extras = extras
    }

    fun getExtras(): HashMap<String, Any> {
        return extras
    }

    fun setPending(pending: Boolean) {
        isPending = pending
    }


    /**
     * startTime is the base for every duration put into the map. With millis of 0 or less,
     * onLoaded never finds time left, so no timeout is scheduled.
     */
    fun startTiming(millis: Long) {
        timeoutMillis = millis
        startTime = TimeUtil.now()
        if (ArmadaManager.sDebugMode && millis > 0) {
            ArmadaLog.d(MaterialLogTag(materialId), StringFog.decrypt("") + millis + StringFog.decrypt(""))
        }
    }

    fun countLoadMore() {
        loadMoreCount += 1
    }

    /**
     * Only the first call records the index and schedules the timeout; later calls only increase
     * loadCount. Example: timeoutMillis 5000 and startTime 1000, with the first onLoaded at 3500,
     * gives 5000 − 2500 = 2500 ms before timeoutTask runs, unless a callback runnable removes it
     * first.
     */
    fun onLoaded(index: Int) {
        loadCount += 1
        if (!isTimingLoad) {
            loadedIndex = index
            isTimingLoad = true
            val now = TimeUtil.now()
            // Remaining part of the timeout after the first loaded material
            val time = timeoutMillis - (now - startTime)
            if (time > 0) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLog.d(MaterialLogTag(materialId), StringFog.decrypt("") + time + StringFog.decrypt(""))
                }
                mainHandler.postDelayed(timeoutTask, time)
            }
        }
    }
    /**
     * Only adds fields; it neither notifies nor reports.
     */
    fun recordSuccessDetails(finished: Boolean, requestType: Int, platform: Int, adsoAge: Int, adsoOrder: String) {
        putData(StringFog.decrypt(""), finished)
        putData(StringFog.decrypt(""), System.currentTimeMillis() - startTime)
        putData(StringFog.decrypt(""), requestType)
        putData(StringFog.decrypt(""), platform)
        putData(StringFog.decrypt(""), adsoAge)
        putData(StringFog.decrypt(""), adsoOrder)
    }

    /**
     * Reports right after notifying, so any putData calls after this are ignored.
     */
    fun recordResult(success: Boolean, cacheStatus: Boolean, duration: Int, requestType: Int, platform: Int, age: String) {
        if (ArmadaManager.sDebugMode) {
            ArmadaLog.d(MaterialLogTag(materialId), StringFog.decrypt(""))
        }
        putData(StringFog.decrypt(""), success)
        putData(StringFog.decrypt(""), cacheStatus)
        putData(StringFog.decrypt(""), System.currentTimeMillis() - startTime)
        putData(StringFog.decrypt(""), duration)
        putData(StringFog.decrypt(""), requestType)
        putData(StringFog.decrypt(""), platform)
        putData(StringFog.decrypt(""), age)
        notifySuccess()
        reportData()
    }

    /**
     * The flags change at once on the calling thread, but the callback runs later on the main
     * thread. The callback is cleared after use, so a later notify or cancel runnable finds it
     * null and delivers nothing.
     */
    fun notifySuccess() {
        isLoading = false
        val callbackRunnable: Runnable = object: Runnable {
            override fun run() {
                if (callback != null) {
                    callback?.onFinished()
                }
                callback = null
                mainHandler.removeCallbacks(timeoutTask)
            }
        }
        mainHandler.post(callbackRunnable)
        isSucceeded = true
        val map = hashMapOf<String, Any>(StringFog.decrypt("") to materialId)
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), map)
    }

    fun notifyFailure(timeout: Boolean) {
        val map = HashMap<String, Any>()
        map[StringFog.decrypt("")] = materialId
        val errorCode: Int = ArmadaManager.instance.getMaterialErrorCode(materialId).errorCode
        map[StringFog.decrypt("")] = errorCode
        // The config sub-code is added only when the material's error code is the CFG code.
        if (errorCode == MtrErCd.CFG.errorCode) {
            map[StringFog.decrypt("")] = ArmadaManager.instance.getMaterialConfigErrorCode(
                materialId)
        }
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), map)
        isLoading = false
        if (ArmadaManager.sDebugMode) {
            ArmadaLog.e(MaterialLogTag(materialId), StringFog.decrypt(""))
        }
        val duration = System.currentTimeMillis() - startTime
        putData(StringFog.decrypt(""), duration)
        val callbackRunnable: Runnable = object: Runnable {
            override fun run() {
                if (callback != null) {
                    callback?.onFailed()
                }
                callback = null
                mainHandler.removeCallbacks(timeoutTask)
            }
        }
        mainHandler.post(callbackRunnable)
        isSucceeded = false
        reportData()
    }

    /**
     * Leaves the callback and the timeout in place, because more materials may follow; only a
     * LoadMultiMaterialCallBack receives onMoreMaterial.
     */
    fun notifyMoreMaterial() {
        if (ArmadaManager.sDebugMode) {
            ArmadaLog.e(MaterialLogTag(materialId), StringFog.decrypt(""))
        }
        val callbackRunnable: Runnable = object: Runnable {
            override fun run() {
                if (callback != null && callback is LoadMultiMaterialCallBack) {
                    (callback as? LoadMultiMaterialCallBack)?.onMoreMaterial()
                }
            }
        }
        mainHandler.post(callbackRunnable)
    }

    /**
     * After reportData sets isReported, writes are ignored, so the sent snapshot is final.
     */
    fun putData(key: String, value: Any) {
        if (!isReported) {
            data[key] = value
        }
    }

    /**
     * The counters and flags are put before isReported is set, since putData would drop them
     * afterwards. A copy is sent, and isInternalSpace decides which collector method receives it.
     */
    private fun reportData() {
        if (isReported) {
            return
        }
        putData(StringFog.decrypt(""), loadCount)
        putData(StringFog.decrypt(""), loadMoreCount)
        putData(StringFog.decrypt(""), loadedIndex)
        putData(StringFog.decrypt(""), isSucceeded)
        // Foreground and screen fields are added only when a host context is set.
        ArmadaManager.sHostContext?.let {
            putData(StringFog.decrypt(""), DeviceStateUtil.isForeground(it))
            putData(StringFog.decrypt(""), DeviceStateUtil.isScreenOn(it))
        }
        isReported = true
        if (ArmadaManager.instance.isInternalSpace(materialId)) {
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), HashMap(data))
        } else {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), HashMap(data))
        }
    }

    /**
     * Clears the callback on the main thread, so an onFinished or onFailed posted after this point
     * is not delivered. The data is reported with isSucceeded unchanged.
     */
    fun cancel() {
        val callbackRunnable: Runnable = object: Runnable {
            override fun run() {
                callback = null
                mainHandler.removeCallbacks(timeoutTask)
            }
        }
        Handler(Looper.getMainLooper()).post(callbackRunnable)
        isCancelled = true
        reportData()
    }

}

/*
 * Holds the state and report data for one material load request against a single source id. The
 * caller sets a callback and, optionally, a delay; onLoaded records the first response, and if the
 * delay has not yet passed it schedules timeoutRunnable to notify the source controller. The
 * request ends through finishReport, notifyFailure or cancel. Each posts callback delivery to the
 * main thread, clears the callback and the pending timeout, and calls flushData, which sends the
 * collected map once. After that, putData ignores every write.
 */
package com.gardavio.android.armada.sdk

import android.os.Handler
import android.os.Looper
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.LoadMultiMaterialCallBack
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.TimeUtils
import com.torrevio.slice.cut.asmr.StringFog
import java.util.concurrent.ConcurrentHashMap

/**
 * sourceId identifies both the source controller, looked up through ArmadaManager, and the session
 * used in log messages.
 */
class MaterialLoader(private val sourceId: Int) {
    /**
     * 广告调用成功/失败后回调
     * 使用者回调
     */
    private var callback: LoadMaterialCallBack? = null

    /**
     * 结果是否成功
     */
    var success = false
    /**
     * Set by cancel; nothing in this class reads it back.
     */
    private var cancelled = false // 此次请求是否已被取消
    /**
     * Becomes true in flushData; after that, putData drops writes and flushData returns at once.
     */
    private var reported = false // 此次请求是否已提交上报数据
    /**
     * Guards onLoaded so that only the first response sets sourceIndex and schedules the delay.
     */
    private var hasResponse: Boolean = false
    private var callCount = 0 // 广告源被调用次数
    private var sourceIndex = 0
    private var showCount = 0 // 广告源被消费次数

    /**
     * Only stored and returned for callers; no method in this class reads it.
     */
    private var ready: Boolean = false
    private var delayMillis: Long = 0 // 延时时间
    private var startTime: Long = 0 // 起始记录时间

    /**
     * True from construction until a success, failure or cancel, all of which set it false before
     * the callback is posted.
     */
    private var waiting: Boolean = true

    private var requestType: MtrRqTp = MtrRqTp.RT

    private var extras: HashMap<String, Any> = HashMap()

    /**
     * 数据上报
     */
    private val data: ConcurrentHashMap<String, Any> = ConcurrentHashMap()

    /**
     * Must stay after the declarations of data and reported: property initializers and init blocks
     * run in source order, so putData would otherwise see uninitialized fields.
     */
    init {
        putData(StringFog.decrypt(""), sourceId)
        putData(
            StringFog.decrypt(""),
            ArmadaManager.instance.getArmadaConfigVersionTimestamp(sourceId)
        )
    }

    /**
     * Bound to the main looper, so every callback and the timeout runnable run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val timeoutRunnable = object : Runnable {
        override fun run() {
            // If the source is no longer registered, getSource returns null and the timeout does
            // nothing.
            getSource()?.onRequestChanged(this@MaterialLoader)
        }
    }

    fun getCallback(): LoadMaterialCallBack? = callback

    fun setCallback(callback: LoadMaterialCallBack?) {
        this.callback = callback
    }

    fun isReady(): Boolean = ready

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    fun isWaiting(): Boolean = waiting

    fun getRequestType(): MtrRqTp = requestType

    fun setRequestType(requestType: MtrRqTp) {
        this.requestType = requestType
    }

    fun getExtras(): HashMap<String, Any> = extras

    fun setExtras(extras: HashMap<String, Any>) {
        this.extras = extras
    }

    fun getSource(): MaterialCacheController? =
        ArmadaManager.instance.findAdsSource(sourceId)

    fun setDelayMillis(delay: Long) {
        // startTime is stamped here, so every duration recorded later counts from the latest call.
        delayMillis = delay
        startTime = TimeUtils.currentTime()
        if (ArmadaManager.sDebugMode) {
            if (delay > 0) {
                ArmadaLog.instance.warnFor(
                    AdSession(sourceId),
                    StringFog.decrypt("") + delay + StringFog.decrypt("")
                )
            }
        }
    }

    fun onLoaded(source: Int) {
        // Counts every response; only the first one sets sourceIndex and the delay.
        callCount += 1
        if (!hasResponse) {
            sourceIndex = source
            hasResponse = true
            // Time left of the delay. Example: delay 3000 ms with 1200 ms elapsed gives 1800, so
            // the runnable is posted after 1800 ms; with 3500 ms elapsed the result is -500 and
            // nothing is scheduled.
            val delta = delayMillis - (TimeUtils.currentTime() - startTime)
            if (delta > 0) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLog.instance.warnFor(
                        AdSession(sourceId),
                        StringFog.decrypt("") + delta + StringFog.decrypt("")
                    )
                }
                handler.postDelayed(timeoutRunnable, delta)
            }
        }
    }

    fun incrementShowCount() {
        showCount += 1
    }

    /**
     * 记录此次加载结果，但还没算上 showCount 等字段
     */
    fun recordResult(
        success: Boolean,
        callCount: Int,
        sourceIndex: Int,
        materialSum: Int,
        errorTrace: String
    ) {
        // Stores load metrics only; the callback is not notified and nothing is sent until a later
        // flushData.
        putData(StringFog.decrypt(""), success)
        putData(StringFog.decrypt(""), System.currentTimeMillis() - startTime)
        putData(StringFog.decrypt(""), callCount)
        putData(StringFog.decrypt(""), sourceIndex)
        putData(StringFog.decrypt(""), materialSum)
        putData(StringFog.decrypt(""), errorTrace)
    }

    /**
     * 一次广告加载的结束，收集数据并上报
     */
    fun finishReport(
        success: Boolean,
        match: Boolean,
        callCount: Int,
        sourceIndex: Int,
        materialSum: Int,
        errorTrace: String
    ) {
        // Whatever success value is passed, the callback receives onFinished through
        // notifySuccess; the parameters only go into the report and shadow the fields of the same
        // names.
        if (ArmadaManager.sDebugMode) {
            ArmadaLog.instance.warnFor(AdSession(sourceId), StringFog.decrypt(""))
        }

        putData(StringFog.decrypt(""), success)
        putData(StringFog.decrypt(""), match)
        putData(StringFog.decrypt(""), System.currentTimeMillis() - startTime)
        putData(StringFog.decrypt(""), callCount)
        putData(StringFog.decrypt(""), sourceIndex)
        putData(StringFog.decrypt(""), materialSum)
        putData(StringFog.decrypt(""), errorTrace)

        // notifySuccess runs first so that the success field is already true when flushData writes
        // it.
        notifySuccess()
        flushData()
    }

    fun notifySuccess() {
        waiting = false
        // Removing timeoutRunnable here stops a pending onRequestChanged from firing after the
        // request has finished.
        handler.post(object : Runnable {
            override fun run() {
                callback?.onFinished()
                callback = null
                handler.removeCallbacks(timeoutRunnable)
            }
        })
        success = true

        // A separate event that records only the source id, sent in addition to the full report.
        ArmadaManager.sDataCollect?.recordData(
            StringFog.decrypt(""),
            hashMapOf(StringFog.decrypt("") to sourceId)
        )
    }

    fun notifyFailure(noCache: Boolean) {
        val map = HashMap<String, Any>()
        map[StringFog.decrypt("")] = sourceId
        val errorCode = ArmadaManager.instance.getMaterialErrorCode(sourceId).errorCode
        map[StringFog.decrypt("")] = errorCode
        // 配置类错误额外记录配置错误码
        if (errorCode == MtrErCd.CFG.errorCode) {
            map[StringFog.decrypt("")] =
                ArmadaManager.instance.getMaterialConfigErrorCode(sourceId)
        }
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), map)

        waiting = false
        if (ArmadaManager.sDebugMode) {
            ArmadaLog.instance.errorFor(AdSession(sourceId), StringFog.decrypt(""))
        }
        // Records elapsed time before the flush; the failure event sent just above carries only
        // the ids and codes.
        putData(StringFog.decrypt(""), System.currentTimeMillis() - startTime)
        handler.post(object : Runnable {
            override fun run() {
                callback?.onFailed()
                callback = null
                handler.removeCallbacks(timeoutRunnable)
            }
        })
        // Set false before flushData so the report records the failure.
        success = false

        flushData()
    }

    fun notifyMoreMaterial() {
        if (ArmadaManager.sDebugMode) {
            ArmadaLog.instance.errorFor(AdSession(sourceId), StringFog.decrypt(""))
        }
        // Leaves the callback in place, because more results or a final outcome may still follow;
        // it reaches only callbacks that implement LoadMultiMaterialCallBack.
        handler.post(object : Runnable {
            override fun run() {
                if (callback != null
                    && callback is LoadMultiMaterialCallBack
                ) {
                    (callback as? LoadMultiMaterialCallBack)?.onMoreMaterial()
                }
            }
        })
    }

    /**
     * 上报的数据全放入实例中，最后一起上报
     */
    fun putData(key: String, value: Any) {
        // Writes after the report has been sent are silently dropped, so values set late never
        // reach it.
        if (!reported) {
            data[key] = value
        }
    }

    /**
     * Runs at most once per loader because reported is checked first and set before sending.
     */
    private fun flushData() {
        if (reported) return
        putData(StringFog.decrypt(""), callCount)
        putData(StringFog.decrypt(""), showCount)
        putData(StringFog.decrypt(""), sourceIndex)
        putData(StringFog.decrypt(""), success)
        // Without a host context, the restricted and power-saving flags are left out of the
        // report.
        ArmadaManager.sHostContext?.let {
            putData(StringFog.decrypt(""), DeviceInfo.isRestricted(it))
            putData(StringFog.decrypt(""), DeviceInfo.isPowerSaving(it))
        }
        reported = true
        // Internal spaces are reported through a separate channel; each path sends a snapshot copy
        // of the map.
        if (ArmadaManager.instance.isInternalSpace(sourceId)) {
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), HashMap(data))
        } else {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), HashMap(data))
        }
    }

    fun cancel() {
        // The callback is cleared on the main thread, after any delivery already posted, and no
        // failure callback is invoked.
        Handler(Looper.getMainLooper()).post { callback = null }
        handler.removeCallbacks(timeoutRunnable)
        cancelled = true
        waiting = false
        flushData()
    }

}

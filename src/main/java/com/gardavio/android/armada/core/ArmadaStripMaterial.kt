package com.gardavio.android.armada.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.api.StripRefreshListener
import com.gardavio.android.armada.impl.IStripMaterialImplListener
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.impl.StripMaterialImpl
import com.gardavio.android.armada.sdk.AdSession
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.impression.ImpressionEventModel
import com.gardavio.android.armada.sdk.impression.ImpressionStore
import com.gardavio.android.armada.utility.ArmadaLog
import com.torrevio.slice.cut.asmr.StringFog

import java.util.HashMap

/**
 * Strip material backed by a [StripMaterialImpl].
 */
class ArmadaStripMaterial(
    adUnit: AdSession,
    impl: MaterialImpl,
    validTime: Long,
    index: Int
) : BaseMaterial(adUnit, impl, validTime, index), IStripMaterial, IStripMaterialImplListener {

    private var activityHash: Int = 0

    override var label: String? = null

    private val stripImpl: StripMaterialImpl = impl as StripMaterialImpl

    /**
     * Hash of the Activity the strip was last added in.
     */
    override fun getActivityHash(): Int {
        return activityHash
    }

    override fun isRefreshSuccess(): Boolean {
        return refreshedSuccess
    }

    init {
        stripImpl.setStripMaterialImplListener(this)
    }

    /**
     * Renders the strip ad into the provided container.
     *
     * 1. Records the activity hash of the container's context.
     * 2. Delegates to [StripMaterialImpl.addStrip] to create the ad view.
     * 3. Reports to the data collector when the strip could not be added.
     *
     * @param container Target container to add the ad view to
     */
    override fun addStrip(container: ViewGroup) {
        metisRecord?.setAdView(stripImpl.adView)
        recordActivityHash(container)
        val success = stripImpl.addStrip(container)

        reportImpression(false)
        reportExpiryOnce()

        if (success) {
            reportRenderOnce()
        } else {
            val data = HashMap<String, Any>().apply {
                put(StringFog.decrypt(""), adUnit.key())
                put(StringFog.decrypt(""), MtrErCd.SF.errorCode)
                put(StringFog.decrypt(""), slotId ?: "")
            }
            ArmadaManager.sDataCollect?.recordData(
                StringFog.decrypt(""),
                data
            )
        }
        registerImpressionObserver()
        attachViewTracker(container)
    }

    /**
     * Resumes the underlying strip.
     */
    override fun resume() {
        stripImpl.resume()
    }

    override fun pause() {
        stripImpl.pause()
    }

    private var refreshedSuccess: Boolean = true

    private var refreshListener: StripRefreshListener? = null

    override fun setRefreshListener(listener: StripRefreshListener) {
        refreshListener = listener
    }

    /**
     * Strip ad loaded successfully.
     *
     * @see stripFailed
     */
    override fun stripLoaded() {
        // 检查调试模式，输出日志
        if (ArmadaManager.sDebugMode) {
            ArmadaLog.infoFor(adUnit, StringFog.decrypt(""))
        }
        refreshedSuccess = true
        // 通知监听器
        refreshListener?.onStripLoaded()
    }

    /**
     * Strip ad load failed.
     *
     * @param error Error message
     * @see stripLoaded
     */
    override fun stripFailed(error: String) {
        // 检查调试模式，输出日志
        if (ArmadaManager.sDebugMode) {
            ArmadaLog.infoFor(adUnit, StringFog.decrypt("") + error)
        }
        refreshedSuccess = false
        // 通知监听器
        refreshListener?.onStripFailed(error)
    }

    protected val handler: Handler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Handler(Looper.getMainLooper())
    }

    /**
     * 记录承载容器的 Activity 的 hashCode
     *
     * @param container 用于获取 [Context] 的容器
     */
    private fun recordActivityHash(container: ViewGroup) {
        var context: Context = container.context
        if (context is Activity) {
            activityHash = context.hashCode()
        } else if (context is ContextWrapper) {
            context = context.baseContext
            if (context is Activity) {
                activityHash = context.hashCode()
            }
        }
    }

    override fun acceptEvent(info: ImpressionEventModel.EventInfo): Boolean {
        // 展示事件来自当前 Activity 时更新展示记录
        if (info.activityHash != 0 && info.activityHash == getActivityHash()) {
            impressionObserver?.let { obs ->
                obs.impressionRecord.shown = true
                ImpressionStore.getInstance().save(obs.impressionRecord)
            }
        }
        return info.eventHash != 0 && info.eventHash == getActivityHash()
    }

}

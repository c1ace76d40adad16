/*
 * Wraps a platform ad MaterialImpl as a material the manager can show, click, close, expire and
 * destroy, and registers itself as the impl's listener when constructed. Show, SSP-show, click and
 * close callbacks each build a data map and pass it to ArmadaManager.sDataCollect, policy control,
 * SSPInfo uploads and ImpressionStats, with private flags making most of these reports fire at
 * most once per instance. Expiry and remaining life are measured from the request time, so
 * setRequestTime must run before isExpired or getRemainingTime give meaningful answers. An
 * optional ImpressionObserver keeps an ImpressionTracker record in ImpressionStore updated from
 * ImpressionEventModel until acceptEvent accepts an event, and destroy releases listeners,
 * observer and view tracker.
 */
package com.gardavio.android.armada.core

import android.os.Handler
import android.os.SystemClock
import android.view.View

import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.MaterialTracker
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.impl.ExceptionTrack
import com.gardavio.android.armada.impl.IMaterialImplListener
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdSession
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.SessionTracker
import com.gardavio.android.armada.sdk.CallbackRegistry
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import com.gardavio.android.armada.sdk.impression.ImpressionEventModel
import com.gardavio.android.armada.sdk.impression.ImpressionEventModel.EventInfo
import com.gardavio.android.armada.sdk.impression.ImpressionStore
import com.gardavio.android.armada.sdk.impression.ImpressionTracker
import com.gardavio.android.armada.sdk.impression.ImpressionFlagger
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.ExposureTracker
import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.android.armada.utility.SSPInfoBuffer
import com.gardavio.android.armada.utility.TimeUtils
import com.gardavio.metis.quality.abroad.MetisMaterialRecord
import com.gardavio.metis.quality.model.AdRequestStateMessage
import com.torrevio.slice.cut.asmr.StringFog

import java.util.HashMap
import java.util.Observable
import java.util.Observer

/**
 * 对外(Manager)的广告基础数据
 * 以及显示、点击、回调等功能
 *
 */
abstract class BaseMaterial(
    var adUnit: AdSession,
    var materialImpl: MaterialImpl,
    validTime: Long, var index: Int) : IMaterial,
    IMaterialImplListener {

    /**
     * Stays 0 until set; isExpired and getRemainingTime subtract it from TimeUtils.now(), so while
     * it is 0 the elapsed time is the whole value of TimeUtils.now().
     */
    private var requestTimeMs: Long = 0L

    override fun getRequestTime(): Long = requestTimeMs

    override fun setRequestTime(requestTime: Long) {
        requestTimeMs = requestTime
    }

    // 加载请求入口，用来区分场景
    var requestKind = MtrRqTp.RT

    /**
     * Also written into the impression detail and click maps through getTypeName().
     */
    override fun getRequestType(): MtrRqTp = requestKind

    fun setRequestType(type: MtrRqTp) {
        requestKind = type
    }

    /**
     * Copied as-is into the delayed impression detail map; empty unless a caller sets it.
     */
    var sourceTag: String = ""

    /**
     * Runs in the base constructor, before any subclass initializers, so impl callbacks can reach
     * this object before subclass fields are set.
     */
    init {
        materialImpl.setMaterialImplListener(this)
    }

    /**
     * A value of 0 or less is replaced lazily by the platform default in getExpireTimeMs, and the
     * default is then kept here.
     */
    var validTimeMs: Long = validTime

    // 唯一标识符
    private var uniqueId: String? = null
    /**
     * When null, corpse collector calls and slot entries in the data maps are skipped; policy
     * events and summary data use "" in its place.
     */
    var slotId: String? = null
    /**
     * When null, policy events and the fast-click check are skipped and the summary map records ""
     * as the type name.
     */
    var loaderType: IMaterialLoaderType? = null
    /**
     * Merged into the detail and click maps with putAll, so any key it shares with an earlier
     * entry replaces that entry.
     */
    var extras: Map<String, Any>? = null

    private var clickListener: OnMaterialClickListener? = null
    private var closeListener: OnMaterialCloseListener? = null

    /**
     * Written only by updateRequestState, which also derives its filledAdTime.
     */
    var requestState: AdRequestStateMessage? = null
    var metisRecord: MetisMaterialRecord? = null

    /**
     * Created on the first attachViewTracker call and detached in destroy.
     */
    private var viewTracker: ExposureTracker? = null


    /**
     * Each flag below guards an action so it happens once per instance; none of them is ever set
     * back to false.
     */
    private var impressionReported = false
    private var expiryReported = false
    private var renderReported = false
    private var loadReported = false
    private var fillReported = false
    private var closeReported = false
    /**
     * Set at the first impression after removing the pending corpse record; destroy reports and
     * removes that record only while this is still false.
     */
    private var corpseReported = false
    /**
     * Guards the delayed impression detail, which may be posted more than once but is recorded
     * only once.
     */
    private var detailSent = false
    /**
     * Gates everything in onClick after the metis and listener calls, so those two still run on
     * every click.
     */
    private var clickHandled = false
    private var closeHandled = false
    private var visible = false
    /**
     * Set by the SSP-shown path and read when the delayed detail runs, choosing edType 0 when true
     * and 1 otherwise.
     */
    private var isExposeShown = false
    /**
     * Time of the first impression; 0 means not yet shown, which makes onClick record a click
     * interval of 0 and skip the fast-click check.
     */
    private var exposeTimeMs: Long = 0L
    /**
     * Stays 0 until setClickType accepts a value; sent with the click SSP upload.
     */
    private var clickType = 0

    /**
     * Passed to every SSPInfo built by createSspInfo.
     */
    open var placementTag: String? = null

    /**
     * Added to the impression detail map only when a subclass supplies a non-null value.
     */
    open val impressionLabel: String? = null

    /**
     * Fed to ImpressionTracker.Updater.applyEvent wherever the impression record is refreshed.
     */
    open fun getActivityHash(): Int = 0

    /**
     * Passed to every SSPInfo built by createSspInfo.
     */
    var tagValue: String? = null

    /** Number of loaders of the dispatcher the material came from, and its loader's place there. */
    var slotIndex: Int = 0
    var retryCount: Int = 0

    // Where the material came from: its dispatcher (group) and the loaders of the space
    private var dispatcherReady = false
    private var groupCount = 0
    private var groupIndex = 0
    private var loaderNames: String? = null

    fun setDispatcherReady(ready: Boolean) {
        dispatcherReady = ready
    }

    fun setGroupCount(count: Int) {
        groupCount = count
    }

    fun setGroupIndex(index: Int) {
        groupIndex = index
    }

    fun setLoaderNames(names: String?) {
        loaderNames = names
    }

    /**
     * Read only when the delayed impression detail map is built.
     */
    fun setVisible(value: Boolean) {
        visible = value
    }

    fun isVisible(): Boolean = visible

    fun setClickType(type: Int) {
        // 只接受 2，其余取值抛出异常
        if (type <= 1 || type >= 3) {
            throw IllegalArgumentException(StringFog.decrypt(""))
        }
        // Because of the check above, the click type sent to SSP is either 0 (never set) or 2.
        clickType = type
    }

    /**
     * These four states are copied as-is into the impression detail map and are not otherwise read
     * here.
     */
    var viewportState: Int = 0
    var closeState: Int = 0
    var layoutState: Int = 0
    var sceneState: Int = 0

    fun setUniqueId(value: String) {
        uniqueId = value
    }

    fun getUniqueId(): String {
        // Generated from the space id on first use and then cached; a setUniqueId call made before
        // that replaces generation.
        if (uniqueId == null) {
            uniqueId = DeviceInfo.createUniqueId(adUnit.getSpaceId())
        }
        return uniqueId as String
    }

    // 物料类型
    override fun getMaterialType(): Int {
        return materialImpl.getMaterialType()
    }

    protected fun getDefaultExpireTime(): Long {
        return materialImpl.getDefaultExpireTime()
    }

    /**
     * 物料有效时间，取决于平台广告源的过期策略。
     * 如果物料没有提供相关信息，则是用默认的过期时间，具体数值参照使用的平台。
     * @return true 当前时间 - 物料获取时间 > 数据有效时间
     */
    override fun isExpired(): Boolean {
        // Example: requested at 1000, expiry window 30000, now 32000 gives 31000 > 30000, so
        // expired; an elapsed time exactly equal to the window is not yet expired.
        return TimeUtils.now() - requestTime > getExpireTimeMs()
    }

    override fun getMaterialSpace(): Int {
        return adUnit.getSpaceId()
    }

    fun getRemainingTime(): Long {
        // The impl's own valid time takes precedence when positive; otherwise the expiry window
        // from getExpireTimeMs is used.
        val total = if (materialImpl.getValidTime() > 0L) {
            materialImpl.getValidTime()
        } else {
            getExpireTimeMs()
        }
        val lived = TimeUtils.now() - requestTime
        // Example: total 60000 and lived 70000 gives -10000, which is clamped to 0, so callers
        // never see a negative remainder.
        return (total - lived)
                .let { if (it < 0L) 0L else it }
    }

    /**
     * 由广告位 id 与序号拼成的请求标识
     */
    protected fun getRequestId(): String = adUnit.getSpaceId().toString() + StringFog.decrypt("") + index

    /**
     * Render path: passes false, so the detailed impression report is scheduled after a delay
     * instead of the load report.
     */
    override fun onShown() {
        reportImpression(false)
    }

    /**
     * 用于曝光监听的物料显示，区别于渲染曝光
     */
    override fun onSSPShown() {
        // SSP path: marks the exposure as SSP-shown and also tells the metis record about the SDK
        // exposure.
        reportImpression(true)
        metisRecord?.onSDKExpose()
    }

    /**
     * 记录物料曝光，sspShown 为 true 时来自 SSP 曝光回调
     */
    fun reportImpression(sspShown: Boolean) {
        metisRecord?.onExpose()
        // Only the first impression sets the time, so later shows do not move the base for click
        // and fill intervals.
        if (exposeTimeMs == 0L) {
            exposeTimeMs = TimeUtils.now()
        }

        // Removes the pending corpse record once, since a shown material no longer needs reporting
        // as unused when it is destroyed.
        if (!corpseReported) {
            slotId?.let {
                ArmadaManager.getInstance().corpseCollector?.removeRecord(getMaterialSpace(), it, getUniqueId())
            }
            corpseReported = true
        }
        // Updates the space's MaterialTracker with the impression time and records its data only
        // when optional usage is enabled.
        val tracker = MaterialTracker.getMaterialTracker(adUnit.getSpaceId())
        tracker?.let {
            it.impressionTime = exposeTimeMs
            ArmadaManager.sUtility?.let { u ->
                if (u.optionalUsageEnabled()) {
                    ArmadaManager.sDataCollect?.apply {
                        recordData(it.dataPath, it.toDataMap())
                    }
                }
            }
        }

        // Fill and load times are read now, before the delay, and later subtracted from
        // exposeTimeMs in the detail map.
        val fillTime = ImpressionStats.getInstance().requestFillTime(adUnit.getSpaceId())
        val loadTime = ImpressionStats.getInstance().requestLoadTime(adUnit.getSpaceId(),
                getMaterialType())

        val hasHost = if (ArmadaManager.sHostContext != null) {
            DeviceInfo.checkHost(ArmadaManager.sHostContext)
        } else {
            false
        }
        // The two paths interact through isExposeShown: if an SSP-shown call arrives within the
        // 2000 ms delay of a render impression, the delayed detail sends edType 0 instead of 1.
        if (sspShown) {
            isExposeShown = true
            reportLoadOnce()
        } else {
            SSPInfoBuffer.clear()
            // Activity name, session and activity id are captured at impression time, so the
            // delayed detail refers to the screen showing the material rather than whatever is on
            // top 2000 ms later.
            val top = SessionTracker.getInstance().getTopActivityName()
            val session = SessionTracker.getInstance().getSessionIdValue()
            val index = SessionTracker.getInstance().getTopActivityId()
            val delay = 2000L
            // Handler() binds to the calling thread's looper, so the detail runs on that thread.
            Handler().postDelayed({
                recordImpressionDetail(fillTime, loadTime, hasHost,
                        top, index, session)
            }, delay)
        }
        // Unlike the policy event below, the enqueue start and the session record happen on every
        // call, not only the first.
        ImpressionStats.getInstance().trackEnqueueStart(adUnit.getSpaceId(),
                getMaterialType())
        SessionTracker.getInstance().addRecord(this)
        // Only the first impression is counted by policy control, and only when a loader type is
        // known.
        if (!impressionReported) {
            loaderType?.let {
                val sid = slotId ?: ""
                ArmadaManager.sPolicyControl?.recordEvent(PolicyEvent.Impression,
                        it.getPlatform().getPlatformName(),
                        it.getTypeName(), adUnit.getSpaceId(), sid)
            }
            impressionReported = true
        }
    }

    private fun recordImpressionDetail(fillTime: Long, loadTime: Long, hasHost: Boolean,
                                       top: String, index: Int, session: String) {
        // Sends the exposure SSP upload, notifies the impl, then builds and records the full
        // detail map, all at most once.
        if (!detailSent) {
            if (isExposeShown) {
                sendEdType(0)
            } else {
                sendEdType(1)
            }
            materialImpl.onRecordImpression()
            val dataMap = HashMap<String, Any?>()
            dataMap[StringFog.decrypt("")] = adUnit.getSpaceId()
            dataMap[StringFog.decrypt("")] = this.index
            dataMap[StringFog.decrypt("")] =
                    ArmadaManager.getInstance().getArmadaConfigVersionTimestamp(adUnit.getSpaceId())
            dataMap[StringFog.decrypt("")] = getMaterialType()
            slotId?.let {
                dataMap[StringFog.decrypt("")] = it
            }
            dataMap[StringFog.decrypt("")] = visible
            dataMap[StringFog.decrypt("")] = viewportState
            dataMap[StringFog.decrypt("")] = closeState
            dataMap[StringFog.decrypt("")] = layoutState
            dataMap[StringFog.decrypt("")] = sceneState
            dataMap[StringFog.decrypt("")] = sourceTag
            dataMap[StringFog.decrypt("")] = ExceptionTrack.getProcessId()
            dataMap[StringFog.decrypt("")] = ExceptionTrack.getCaughtExceptionCount()
            dataMap[StringFog.decrypt("")] = getUniqueId()
            dataMap[StringFog.decrypt("")] = exposeTimeMs
            // Intervals are added only when a positive stamp exists, e.g. fill at 1000 and
            // exposure at 4000 records 3000.
            if (fillTime > 0L) {
                dataMap[StringFog.decrypt("")] = exposeTimeMs - fillTime
            }
            if (loadTime > 0L) {
                dataMap[StringFog.decrypt("")] = exposeTimeMs - loadTime
            }
            dataMap[StringFog.decrypt("")] = hasHost
            impressionLabel?.let {
                dataMap[StringFog.decrypt("")] = it
            }
            dataMap[StringFog.decrypt("")] = this.requestKind.getTypeName()
            // Extras are merged before the three session fields, so those fields always override
            // extras keys of the same name.
            extras?.let {
                dataMap.putAll(it)
            }
            dataMap[StringFog.decrypt("")] = top
            // This index is the top activity id parameter, which shadows the material's own index
            // used a few lines above.
            dataMap[StringFog.decrypt("")] = index
            dataMap[StringFog.decrypt("")] = session
            // Internal ad units go to the internal data channel; all others use the regular one.
            if (adUnit.isInternal()) {
                ArmadaManager.sDataCollect?.apply {
                    recordInternalData(StringFog.decrypt(""), dataMap)
                }
            } else {
                ArmadaManager.sDataCollect?.apply {
                    recordData(StringFog.decrypt(""), dataMap)
                }
            }
            detailSent = true
        }
    }

    /**
     * Public once-only report of the summary and basic maps; nothing in this class calls it.
     */
    fun reportExpiryOnce() {
        if (!expiryReported) {
            ArmadaManager.sDataCollect?.apply {
                recordData(StringFog.decrypt(""), buildSummaryData())
            }
            ArmadaManager.sDataCollect?.apply {
                recordData(StringFog.decrypt(""), buildBasicData())
            }
            expiryReported = true
        }
    }

    /**
     * Public once-only report of the summary and basic maps; nothing in this class calls it.
     */
    fun reportRenderOnce() {
        if (!renderReported) {
            ArmadaManager.sDataCollect?.apply {
                recordData(StringFog.decrypt(""), buildSummaryData())
            }
            ArmadaManager.sDataCollect?.apply {
                recordData(StringFog.decrypt(""), buildBasicData())
            }
            renderReported = true
        }
    }

    /**
     * Called only from the SSP-shown path of reportImpression.
     */
    private fun reportLoadOnce() {
        if (!loadReported) {
            ArmadaManager.sDataCollect?.apply {
                recordData(StringFog.decrypt(""), buildSummaryData())
            }
            ArmadaManager.sDataCollect?.apply {
                recordData(StringFog.decrypt(""), buildBasicData())
            }
            loadReported = true
        }
    }

    /**
     * Called only from the first handled click.
     */
    private fun reportFillOnce() {
        if (!fillReported) {
            ArmadaManager.sDataCollect?.apply {
                recordData(StringFog.decrypt(""), buildSummaryData())
            }
            ArmadaManager.sDataCollect?.apply {
                recordData(StringFog.decrypt(""), buildBasicData())
            }
            fillReported = true
        }
    }

    /**
     * Called only from the first handled close.
     */
    private fun reportCloseOnce() {
        if (!closeReported) {
            ArmadaManager.sDataCollect?.apply {
                recordData(StringFog.decrypt(""), buildSummaryData())
            }
            ArmadaManager.sDataCollect?.apply {
                recordData(StringFog.decrypt(""), buildBasicData())
            }
            closeReported = true
        }
    }

    /**
     * Holds space id, slot id and loader type name, with "" for the last two when null.
     */
    private fun buildSummaryData(): HashMap<String, Any?> {
        val dataMap = HashMap<String, Any?>()
        dataMap[StringFog.decrypt("")] = adUnit.getSpaceId()
        dataMap[StringFog.decrypt("")] = slotId?:""
        dataMap[StringFog.decrypt("")] = loaderType?.getTypeName()?:""
        return dataMap
    }

    /**
     * Holds only the space id.
     */
    private fun buildBasicData(): HashMap<String, Any?> {
        val dataMap = HashMap<String, Any?>()
        dataMap[StringFog.decrypt("")] = adUnit.getSpaceId()
        return dataMap
    }

    override fun onClick() {
        metisRecord?.onClicked()
        clickListener?.onMaterialClick()
        if (clickHandled) return
        CallbackRegistry.notifyLoad(this)
        // Marks the stored impression record as clicked with the current wall time before the
        // observer is released.
        impressionObserver?.let {
            it.impressionRecord.viewTime = System.currentTimeMillis()
            it.impressionRecord.clicked = true
            ImpressionStore.getInstance().save(it.impressionRecord)
        }
        sendClickType(clickType)
        val fillTime = ImpressionStats.getInstance().clickFillTime(adUnit.getSpaceId())
        val loadTime = ImpressionStats.getInstance().clickLoadTime(adUnit.getSpaceId(),
                getMaterialType())
        ImpressionStats.getInstance().requestEnqueueTime(adUnit.getSpaceId(),
                getMaterialType())
        val dataMap = HashMap<String, Any?>()
        dataMap[StringFog.decrypt("")] = adUnit.getSpaceId()
        dataMap[StringFog.decrypt("")] = index
        dataMap[StringFog.decrypt("")] =
                ArmadaManager.getInstance().getArmadaConfigVersionTimestamp(adUnit.getSpaceId())
        dataMap[StringFog.decrypt("")] = getMaterialType()
        slotId?.let {
            dataMap[StringFog.decrypt("")] = it
        }
        dataMap[StringFog.decrypt("")] = ExceptionTrack.getProcessId()
        dataMap[StringFog.decrypt("")] = ExceptionTrack.getCaughtExceptionCount()
        dataMap[StringFog.decrypt("")] = getUniqueId()
        dataMap[StringFog.decrypt("")] = TimeUtils.now()
        // Example: a fast-click interval of 2 gives 2000 ms, so a click 1500 ms after exposure
        // records a FastClick policy event.
        if (exposeTimeMs > 0L) {
            val clickTime = TimeUtils.now() - exposeTimeMs
            dataMap[StringFog.decrypt("")] = clickTime
            ArmadaManager.sPolicyControl?.apply {
                loaderType?.let {
                    val intervalMs = getFastClickInterval(it.getPlatform().getPlatformName()) * 1000L
                    if (clickTime < intervalMs) {
                        recordEvent(PolicyEvent.FastClick, it.getPlatform().getPlatformName(), it.getTypeName(), adUnit.getSpaceId(), slotId ?: "")
                        if (ArmadaManager.sDebugMode) {
                            ArmadaLog.instance.errorFor(adUnit, StringFog.decrypt(""))
                        }
                    }
                }
            }
        } else {
            dataMap[StringFog.decrypt("")] = 0
        }
        // Timestamp taken again here, so it may differ slightly from the one recorded above.
        val now = TimeUtils.now()
        if (fillTime > 0L) {
            dataMap[StringFog.decrypt("")] = now - fillTime
        }
        if (loadTime > 0L) {
            dataMap[StringFog.decrypt("")] = now - loadTime
        }
        if (ArmadaManager.sHostContext != null) {
            dataMap[StringFog.decrypt("")] = DeviceInfo.checkHost(ArmadaManager.sHostContext)
        }
        dataMap[StringFog.decrypt("")] = requestKind.getTypeName()
        extras?.let {
            dataMap.putAll(it)
        }
        if (adUnit.isInternal()) {
            ArmadaManager.sDataCollect?.apply {
                recordInternalData(StringFog.decrypt(""), dataMap)
            }
        } else {
            ArmadaManager.sDataCollect?.apply {
                recordData(StringFog.decrypt(""), dataMap)
            }
        }
        ArmadaManager.getSFBEventLogger()?.recordFBEvent(StringFog.decrypt(""))
        // The first handled click also sends the once-only fill report.
        reportFillOnce()
        loaderType?.let {
            val sid = slotId ?: ""
            ArmadaManager.sPolicyControl?.recordEvent(PolicyEvent.Click,
                    it.getPlatform().getPlatformName(),
                    it.getTypeName(), adUnit.getSpaceId(), sid)
        }
        // Set last, so an exception thrown above leaves later clicks able to retry the full
        // handling.
        clickHandled = true
    }

    override fun onClose() {
        // The whole close handling, including the listener call, runs only once.
        if (closeHandled) return
        reportCloseOnce()
        CallbackRegistry.notifyShow(this)
        impressionObserver?.let {
            it.impressionRecord.closed = true
            ImpressionStore.getInstance().save(it.impressionRecord)
        }
        closeListener?.onMaterialClose()
        closeHandled = true
    }

    /**
     * 上传SSP信息
     * @param edType 曝光类型
     */
    protected fun sendEdType(edType: Int) {
        // Exposure uploads use action code 3, the same code ImpressionObserver uses when filling
        // its record.
        val sspInfo = createSspInfo(3)
        sspInfo.setEdType(edType)
        sspInfo.sendSSP()
    }

    /**
     * 上传SSP信息
     * @param clickType 点击类型
     */
    protected fun sendClickType(clickType: Int) {
        // Click uploads use action code 4 and carry clickType.
        val sspInfo = createSspInfo(4)
        sspInfo.setClickType(clickType)
        sspInfo.sendSSP()
    }

    /**
     * Open so subclasses can build a differently filled SSPInfo for both uploads and the observer
     * record.
     */
    protected open fun createSspInfo(action: Int): SSPInfo {
        return SSPInfo(action, adUnit.getSpaceId(), sspId, getUniqueId(),
                slotId, tagValue, placementTag)
    }

    /**
     * Defaults to the impl's SSP id; subclasses may override it.
     */
    open val sspId: Int
        get() = materialImpl.getSspId()

    override fun setOnMaterialClickListener(listener: OnMaterialClickListener) {
        this.clickListener = listener
    }

    override fun setOnMaterialCloseListener(listener: OnMaterialCloseListener) {
        this.closeListener = listener
    }

    /**
     * Clears listeners before destroying the impl, then unregisters the observer and view tracker;
     * a material never shown reports its corpse record here.
     */
    override fun destroy() {
        metisRecord?.onDestory()
        this.clickListener = null
        this.closeListener = null
        materialImpl.destroy()
        this.impressionObserver?.let {
            ImpressionEventModel.getInstance().deleteObserver(it)
            impressionObserver = null
        }
        viewTracker?.detach()
        if (!corpseReported) {
            slotId?.let {
                ArmadaManager.getInstance().corpseCollector?.reportAndRemove(getMaterialSpace(), it, getUniqueId())
            }
        }
    }

    private fun getExpireTimeMs(): Long {
        // Example: validTimeMs 0 is replaced by the platform default, which later calls return
        // without asking the impl again.
        if (validTimeMs <= 0L) {
            validTimeMs = getDefaultExpireTime()
        }
        return validTimeMs
    }

    /**
     * 物料多展控制专用的埋点观察者
     */
    inner class ImpressionObserver(materialType: Int) : Observer {

        /**
         * Persisted in ImpressionStore on each change and deleted once an accepted event completes
         * it.
         */
        var impressionRecord: ImpressionTracker

        /**
         * Builds the record from the current event, SSP info and location, stores it, then
         * subscribes to further events.
         */
        init {
            val eventInfo = ImpressionEventModel.getInstance().getCurrentEvent()
            impressionRecord = ImpressionTracker()
            // Stores the material type in the retryCount field as the constructor argument is
            // passed.
            impressionRecord.retryCount = materialType
            ImpressionTracker.Updater.applyEvent(impressionRecord, eventInfo, getActivityHash())
            ImpressionTracker.Updater.applySspInfo(impressionRecord, createSspInfo(3))
            ImpressionTracker.Updater.applyLocation(impressionRecord,
                    ImpressionEventModel.getInstance().location,
                    ImpressionEventModel.getInstance().province,
                    ImpressionEventModel.getInstance().ip)
            if (ImpressionEventModel.isDebugEnabled()) {
                ArmadaLog.instance.debugTagged(ImpressionEventModel.getTag(),
                        StringFog.decrypt("") + eventInfo.toString()
                                + StringFog.decrypt("") + impressionRecord.toString())
            }
            ImpressionStore.getInstance().save(impressionRecord)
            ImpressionEventModel.getInstance().addObserver(this)
        }

        override fun update(observable: Observable, o: Any) {
            // Events that arrive after the outer observer reference was cleared are ignored.
            if (impressionObserver == null) return
            val eventInfo = o as EventInfo
            // Every event refreshes and saves the record, even when acceptEvent then rejects it.
            ImpressionTracker.Updater.applyEvent(impressionRecord, eventInfo, getActivityHash())
            if (ImpressionEventModel.isDebugEnabled()) {
                ArmadaLog.instance.debugTagged(ImpressionEventModel.getTag(),
                        StringFog.decrypt("") + eventInfo.toString()
                                + StringFog.decrypt("") + impressionRecord.toString())
            }
            ImpressionStore.getInstance().save(impressionRecord)
            // An accepted event flags the record, deletes it from the store and ends observation,
            // so each observer completes at most once.
            if (acceptEvent(eventInfo)) {
                if (ImpressionEventModel.isDebugEnabled()) {
                    ArmadaLog.instance.debugTagged(ImpressionEventModel.getTag(),
                            StringFog.decrypt("") + impressionRecord.toString())
                }
                ImpressionFlagger.flag(impressionRecord, true)
                ImpressionStore.getInstance().delete(impressionRecord)
                impressionObserver?.let {
                    ImpressionEventModel.getInstance().deleteObserver(it)
                    impressionObserver = null
                }
            }
        }
    }

    /**
     * Null when no observer is registered, or after an accepted event or destroy; update checks it
     * before doing anything.
     */
    var impressionObserver: ImpressionObserver? = null

    fun registerImpressionObserver() {
        // Creating the observer immediately builds and saves a new impression record.
        impressionObserver = ImpressionObserver(getMaterialType())
        ImpressionEventModel.getInstance().addObserver(impressionObserver)
    }

    protected fun logImpressionState() {
        // Refreshes and saves the record from the current event without waiting for a
        // notification; does nothing without an observer.
        impressionObserver?.let {
            ImpressionTracker.Updater.applyEvent(it.impressionRecord,
                    ImpressionEventModel.getInstance().getCurrentEvent(), getActivityHash())
            ImpressionStore.getInstance().save(it.impressionRecord)
            if (ImpressionEventModel.isDebugEnabled()) {
                ArmadaLog.instance.debugTagged(ImpressionEventModel.getTag(),
                        StringFog.decrypt("") + getActivityHash()
                                + StringFog.decrypt("") + it.impressionRecord.toString())
            }
        }
    }

    /**
     * 区分事件来源。监听所有来源时返回 true，
     * 否则只监听对应事件源的事件通知。
     */
    protected open fun acceptEvent(eventInfo: EventInfo): Boolean {
        // With this default, the first event after registration completes the record.
        return true
    }

    /**
     * 用一个 ExposureTracker 实例监控广告控件的曝光
     */
    fun attachViewTracker(view: View) {
        // Only the first view is attached; later calls keep the existing tracker and ignore the
        // new view.
        if (viewTracker == null) {
            val tracker = ExposureTracker.track(this)
            tracker.attach(view)
            viewTracker = tracker
        }
    }

    open fun updateRequestState(state: AdRequestStateMessage) {
        this.requestState = state
        // Example: requestAdTime 1000000, requestAdElapsedTime 5000 and elapsedRealtime 5800 give
        // filledAdTime 1000800, the request time shifted by the monotonic time since the request.
        this.requestState!!.filledAdTime = SystemClock.elapsedRealtime() - this.requestState!!.requestAdElapsedTime + this.requestState!!.requestAdTime
        // Each call replaces metisRecord, so exposure and click events go to the record built from
        // the latest state.
        metisRecord = MetisMaterialRecord(adUnit.getSpaceId(), this.requestState)
    }

    /**
     * Default does nothing; subclasses override it to receive view elements.
     */
    open fun onMaterialElements(elements: List<MtrVElm>, activity: Boolean) {}

    companion object {
        @JvmField
        val keyPrefix: String = StringFog.decrypt("")
        @JvmField
        val keySuffix: String = StringFog.decrypt("")
    }

}

/*
 * Runs the app's ad spaces behind IArmadaManager as a lazily created singleton. initialize must
 * come first: it fills the companion statics that the factories, fetches and requests read, and
 * until then those calls return null, fail or do nothing. Each create call wraps an AdSession in a
 * source of the matching kind and registers it by space id. Fetches look the source up and return
 * null when the space has none or has one of another kind. Per-space settings made before a source
 * exists are kept in concurrent maps and sets and copied onto the source when it is added; later
 * changes are also copied onto any existing source.
 */
package com.gardavio.android.armada.sdk

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.gardavio.android.armada.api.ChPlm
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IFunctionConfig
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.api.INotificationMaterial
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.ISwitchListener
import com.gardavio.android.armada.api.ISwitchReferrerListener
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.api.StrS
import com.gardavio.android.armada.sdk.config.FunctionConfigUpdater
import com.gardavio.android.armada.sdk.impression.ImpressionMonitor
import com.gardavio.android.armada.sdk.impression.ImpressionStore
import com.gardavio.android.armada.sdk.policy.IPolicyControl
import com.gardavio.android.armada.sdk.policy.PolicyControl
import com.gardavio.android.armada.sdk.switches.SwitchConfigUpdater
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.android.armada.utility.SharedMaterialSettings
import org.json.JSONArray
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The ad spaces of the app: one source (a [MaterialCacheController]) per space, their requests,
 * materials, switches and configs. Armada's settings and services are its statics, set by
 * [initialize].
 */
class ArmadaManager private constructor() : IArmadaManager {

    companion object {
        @JvmField
        var sDebugMode: Boolean = false

        /** Application context of the host app. */
        @JvmField
        var sHostContext: Context? = null

        /** Context armada's own resources come from. */
        @JvmField
        var sPluginContext: Context? = null

        @JvmField
        var sDataCollect: IArmadaDataCollector? = null

        /**
         * Null before initialize; every settings read in this class then falls back to a default.
         */
        @JvmField
        var sSettings: IMaterialSettings? = null

        @JvmField
        var sUtility: IUtility? = null

        /** Frequency and fill policies of the loaders; null lets every request through. */
        @JvmField
        var sPolicyControl: IPolicyControl? = null

        /** Shows strip materials as popups; null when the host has no popup screen. */
        @JvmField
        var sPopupDisplay: PopupDisplay? = null

        @JvmField
        var sFunctionConfigUpdater: FunctionConfigUpdater? = null

        /** Whether an auto-cache load waits a random delay of up to five minutes. */
        @JvmField
        var randomAutoCache: Boolean = true

        /**
         * Created on first use, whether that comes from initialize or from the host's getInstance.
         */
        @get:JvmName("instance")
        val instance: ArmadaManager by lazy { ArmadaManager() }

        @JvmStatic
        fun getInstance(): ArmadaManager = instance

        /** The app has no Facebook app-events SDK: no event is logged. */
        @JvmStatic
        fun getSFBEventLogger(): FBEventLogger? = null

        /**
         * Sets armada up in the host app: its context, collector and settings, the session and
         * activity trackers on the Application, and the function-config and material-life stores.
         */
        @JvmStatic
        fun initialize(context: Context, hostContext: Context, collector: IArmadaDataCollector?, utility: IUtility?) {
            // Falls back to the given context when it has no application context, so a context is
            // always stored.
            val appContext = hostContext.applicationContext ?: hostContext
            sPluginContext = context
            sHostContext = appContext
            sDataCollect = collector
            sUtility = utility
            // Settings are built first because the function-config updater and policy control
            // below are created from them.
            val settings = SharedMaterialSettings(appContext)
            sSettings = settings
            sFunctionConfigUpdater = FunctionConfigUpdater(settings)
            sPolicyControl = PolicyControl(appContext, settings)
            // A failed open is only logged, so initialize goes on.
            openImpressionStore(appContext)
            val manager = instance
            // The trackers are registered only when the context is an Application; otherwise none
            // of the three is registered.
            if (appContext is Application) {
                SessionTracker.getInstance().register(appContext)
                ImpressionMonitor.instance.register(appContext)
                appContext.registerActivityLifecycleCallbacks(manager.visibilityTracker)
            }
            // Without a collector there is no life tracker, and corpseCollector stays null.
            if (collector != null) {
                val lifeTracker = MaterialLifeTracker(settings, collector)
                // Stored records are flushed before the tracker becomes corpseCollector.
                lifeTracker.flushRecords()
                manager.corpseCollector = lifeTracker
            }
            // Runs last, so sources created before initialize get their loader types now.
            manager.onInitialized(appContext)
        }

        /** Opens the impression records; a store that cannot open keeps none. */
        private fun openImpressionStore(context: Context) {
            try {
                ImpressionStore.instance.open(context)
            } catch (e: RuntimeException) {
                ArmadaLog.warn(e.toString())
            }
        }
    }

    /** Shows a strip material as a popup. */
    interface PopupDisplay {
        fun showAsPopup(material: IPopupMaterial, options: Any?)
    }

    /** Records events of the Facebook app-events SDK. */
    interface FBEventLogger {
        fun recordFBEvent(event: String)
    }

    /**
     * Sources by space id; addSource replaces and releases any earlier one for the same space.
     */
    private val sources = ConcurrentHashMap<Int, MaterialCacheController>()
    /**
     * Per-space settings, kept even for spaces without a source yet; addSource copies them onto a
     * new source.
     */
    private val internalSpaces = ConcurrentHashMap.newKeySet<Int>()
    private val autoCacheSpaces = ConcurrentHashMap.newKeySet<Int>()
    private val pendPopupSpaces = ConcurrentHashMap.newKeySet<Int>()
    private val appConfigSpaces = ConcurrentHashMap.newKeySet<Int>()
    private val switchListeners = ConcurrentHashMap<Int, ISwitchListener>()
    private val referrerListeners = CopyOnWriteArrayList<ISwitchReferrerListener>()
    /**
     * Materials handed over between callers by key. withDrawMaterial removes them, so each deposit
     * is returned once.
     */
    private val depositedMaterials = ConcurrentHashMap<Long, IMaterial>()
    private val requestParams = ConcurrentHashMap<Int, Map<String, String>>()
    private val choicePlacements = ConcurrentHashMap<Int, ChPlm>()
    /**
     * All deferred callbacks and the auto-cache handler creation run through this main-thread
     * handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Created on the main thread by onInitialized; null before that.
     */
    private var autoCacheHandler: AutoCacheHandler? = null
    /**
     * Copied onto each source added after setLauncherSessionOrigin; earlier sources keep their
     * value.
     */
    private var sessionOrigin: String? = null

    /** Decides whether popups of a type may show; registered on the Application. */
    val visibilityTracker = ActivityVisibilityTracker()

    /** Records filled materials until they are shown or dropped. */
    var corpseCollector: MaterialLifeTracker? = null
        private set

    private fun onInitialized(context: Context) {
        // Posted to the main looper, so the handler is made there whatever thread calls
        // initialize.
        mainHandler.post {
            if (autoCacheHandler == null) {
                autoCacheHandler = AutoCacheHandler()
            }
        }
        for (source in sources.values) {
            source.initLoaderTypes(LoaderTypeRegistry.getTypes())
        }
    }

    private fun addSource(source: MaterialCacheController) {
        val space = source.adConfig.getPlacement()
        // Applies settings made before the source existed: the internal flag, choice placement and
        // session origin.
        source.adConfig.setInternal(internalSpaces.contains(space))
        source.adConfig.choicePlacement = choicePlacements[space]
        source.adConfig.source = sessionOrigin
        // The space id is the key. Creating space 7 twice replaces the first source and releases
        // its materials.
        sources.put(space, source)?.releaseMaterials()
        source.initLoaderTypes(LoaderTypeRegistry.getTypes())
        // A space in auto-cache mode starts paused, as startAutoCache would do for an existing
        // source.
        if (autoCacheSpaces.contains(space)) {
            source.pause()
        }
    }

    fun findAdsSource(space: Int): MaterialCacheController? = sources[space]

    override fun createEmbeddedSource(space: Int, count: Int) {
        createEmbeddedSource(space, count, null)
    }

    override fun createEmbeddedSource(space: Int, count: Int, size: StrS?) {
        // A count of zero or below becomes 1 in AdSession.
        addSource(AdListLoader(AdSession(space, count, size)))
    }

    override fun createPopupSource(space: Int) {
        createPopupSource(space, null)
    }

    override fun createPopupSource(space: Int, size: StrS?) {
        // Popups and strips share NativeAdsSource and ask for one material.
        addSource(NativeAdsSource(AdSession(space, 1, size)))
    }

    override fun createStripSource(space: Int) {
        addSource(NativeAdsSource(AdSession(space, 1, StrS.Banner)))
    }

    override fun createIncentiveSource(space: Int) {
        addSource(SingleAdLoader(AdSession(space)))
    }

    override fun createNotificationSource(space: Int) {
        addSource(InterstitialAdsSource(AdSession(space)))
    }

    override fun fetchEmbeddedMaterial(space: Int): List<IEmbeddedMaterial>? {
        // Null when the space has no source, its source is another kind, or initialize has not
        // run.
        val source = sources[space] as? AdListLoader ?: return null
        val context = sHostContext ?: return null
        return source.loadAds(context)
    }

    override fun fetchEmbeddedMaterial(space: Int, count: Int): List<IEmbeddedMaterial>? {
        val source = sources[space] as? AdListLoader ?: return null
        val context = sHostContext ?: return null
        return source.loadAds(context, count)
    }

    override fun fetchPopupMaterial(space: Int): IPopupMaterial? {
        val source = sources[space] as? NativeAdsSource ?: return null
        val context = sHostContext ?: return null
        return source.postLoad(context)
    }

    override fun fetchStripMaterial(space: Int): IStripMaterial? {
        val source = sources[space] as? NativeAdsSource ?: return null
        val context = sHostContext ?: return null
        // A popup source also serves strips; a material that is not a strip yields null.
        return source.postLoad(context) as? IStripMaterial
    }

    override fun fetchIncentiveMaterial(space: Int): IIncentiveMaterial? {
        val source = sources[space] as? SingleAdLoader ?: return null
        val context = sHostContext ?: return null
        return source.postLoad(context)
    }

    override fun fetchNotificationMaterial(space: Int): INotificationMaterial? {
        val source = sources[space] as? InterstitialAdsSource ?: return null
        val context = sHostContext ?: return null
        return source.postLoad(context)
    }

    override fun setClickableView(space: Int, elements: List<MtrVElm>, canClickWholeView: Boolean) {
        // Without a source the call is dropped, and the elements are not kept for a later source.
        sources[space]?.placementRegistry?.setClickViews(null, elements, canClickWholeView)
    }

    override fun setClickableView(space: Int, loaderType: String, elements: List<MtrVElm>, canClickWholeView: Boolean) {
        sources[space]?.placementRegistry?.setClickViews(loaderType, elements, canClickWholeView)
    }

    override fun isShowable(space: Int): Boolean = hasCache(space)

    /**
     * False when the space has no source; showable and cached are the same test.
     */
    override fun hasCache(space: Int): Boolean = sources[space]?.hasPausedMaterial() == true

    override fun updateSwitches() {
        SwitchConfigUpdater.fetchIfAllowed()
    }

    override fun forceUpdateSwitches() {
        SwitchConfigUpdater.forceFetch()
    }

    override fun registerSwitchListener(space: Int, listener: ISwitchListener) {
        // One listener per space; a new one replaces the old.
        switchListeners[space] = listener
    }

    override fun unregisterSwitchListener(space: Int) {
        switchListeners.remove(space)
    }

    /** The spaces whose switches are asked for. */
    fun getSwitchIds(): MutableList<Int> = ArrayList(switchListeners.keys)

    /**
     * Spaces without a listener ignore switch changes.
     */
    fun onSwitchOn(id: Int) {
        switchListeners[id]?.onSwitchOn()
    }

    fun onSwitchOff(id: Int) {
        switchListeners[id]?.onSwitchOff()
    }

    fun onSwitchReferrerUpdated(oldReferrer: String?, newReferrer: String?) {
        // The copy-on-write list lets listeners add or remove themselves while being notified.
        for (listener in referrerListeners) {
            listener.onSwitchReferrerUpdated(oldReferrer, newReferrer)
        }
    }

    override fun addSwitchReferrerListener(listener: ISwitchReferrerListener) {
        referrerListeners.add(listener)
    }

    override fun removeSwitchReferrerListener(listener: ISwitchReferrerListener) {
        referrerListeners.remove(listener)
    }

    override fun setInternalSpace(space: Int, isInternal: Boolean) {
        // Stored for later sources and copied onto the current one, so both paths see the flag.
        if (isInternal) internalSpaces.add(space) else internalSpaces.remove(space)
        sources[space]?.adConfig?.setInternal(isInternal)
    }

    override fun isInternalSpace(space: Int): Boolean = internalSpaces.contains(space)

    /**
     * Null when nothing is stored under the key or it was already withdrawn.
     */
    override fun withDrawMaterial(key: Long): IMaterial? = depositedMaterials.remove(key)

    override fun depositMaterial(key: Long, material: IMaterial) {
        depositedMaterials[key] = material
    }

    override fun recordShouldShow(space: Int) {
        // Goes to the internal or the regular channel according to the space's internal flag.
        // Nothing is sent before initialize sets a collector.
        val data = HashMap<String, Any>()
        data["space"] = space
        data["has_cache"] = hasCache(space)
        // An empty string when no cache status was recorded for the space.
        data["cache_status"] = CacheStateRecorder.getStatus(space)?.name ?: ""
        data["request_duration"] = CacheStateRecorder.getLastRequestDuration(space)
        if (isInternalSpace(space)) {
            sDataCollect?.recordInternalData("should_show", data)
        } else {
            sDataCollect?.recordData("should_show", data)
        }
    }

    /** Whether an activity of an ad network is in front. */
    override fun isPopupShowing(): Boolean = visibilityTracker.hasActiveTrackers()

    override fun pendStartPopupActivity(space: Int, needIt: Boolean) {
        if (needIt) pendPopupSpaces.add(space) else pendPopupSpaces.remove(space)
    }

    override fun needPendStartPopupActivity(space: Int): Boolean = pendPopupSpaces.contains(space)

    /** Turns auto-cache on for the space: its source then follows its config's time windows. */
    override fun startAutoCache(space: Int) {
        // Kept in the set so a source created later also starts paused.
        autoCacheSpaces.add(space)
        sources[space]?.pause()
    }

    override fun stopAutoCache(space: Int) {
        autoCacheSpaces.remove(space)
        sources[space]?.resume()
    }

    /** An auto-cache load of the space is due. */
    fun triggerAutoCache(context: Context, space: Int) {
        // If onInitialized's post has not run yet, the load is posted behind it on the main
        // thread. If the handler still does not exist then, the load is dropped.
        val handler = autoCacheHandler
        if (handler != null) {
            handler.scheduleAutoCache(space)
        } else {
            mainHandler.post { autoCacheHandler?.scheduleAutoCache(space) }
        }
    }

    override fun requestMaterial(space: Int, callBack: LoadMaterialCallBack?) {
        // Defaults: no interrupt time, request type RT, no extra parameters.
        requestMaterial(space, callBack, 0L, MtrRqTp.RT, null)
    }

    override fun requestMaterial(space: Int, callBack: LoadMaterialCallBack?, interruptTime: Long) {
        requestMaterial(space, callBack, interruptTime, MtrRqTp.RT, null)
    }

    override fun requestMaterial(space: Int, callBack: LoadMaterialCallBack?, type: MtrRqTp, params: Map<String, Any>?) {
        requestMaterial(space, callBack, 0L, type, params)
    }

    /**
     * Asks the space's source for materials; the callback hears the end on the main thread. A space
     * without a source, or a call before [initialize], fails at once.
     */
    override fun requestMaterial(
        space: Int, callBack: LoadMaterialCallBack?, interruptTime: Long, type: MtrRqTp, params: Map<String, Any>?
    ) {
        val source = sources[space]
        val context = sHostContext
        // Records error 8001 for the space, then fails on the main thread, so callers always get
        // the result after this call returns.
        if (source == null || context == null) {
            ErrorCodeRegistry.setConfigError(space, 8001)
            mainHandler.post { callBack?.onFailed() }
            return
        }
        // A fresh loader per request carries the callback, type and extras to the source along
        // with the interrupt time.
        val loader = MaterialLoader(space)
        loader.setCallback(callBack)
        loader.setRequestType(type)
        if (params != null) {
            // Copied, so later changes to the caller's map do not reach the loader.
            loader.setExtras(HashMap(params))
        }
        source.request(context, loader, interruptTime)
    }

    override fun finishRequest(space: Int) {
        // The source stays registered; only its materials are released.
        sources[space]?.releaseMaterials()
    }

    /**
     * This getter and the two below return 0 before initialize has created the settings.
     */
    override fun getSwitchConfigVersionTimestamp(): Long = sSettings?.switchConfigVersionTimestamp ?: 0L

    override fun getArmadaConfigVersionTimestamp(space: Int): Long =
        sSettings?.getMaterialConfigVersionTimestamp(space) ?: 0L

    override fun getFunctionConfigVersionTimestamp(space: Int): Long =
        sSettings?.getFunctionConfigVersionTimestamp(space) ?: 0L

    override fun onSwitchUpdateEvent() {
        updateSwitches()
    }

    override fun setLauncherActivity(launcherActivity: String) {
        SessionTracker.getInstance().setSource(launcherActivity)
    }

    override fun setLauncherSessionOrigin(origin: String) {
        // Applies only to sources added afterwards; existing sources keep their origin.
        sessionOrigin = origin
        SessionTracker.getInstance().setChannel(origin)
    }

    /**
     * Returns ErrorCodeRegistry's error count for the space.
     */
    override fun getMaterialConfigErrorCode(space: Int): Int = ErrorCodeRegistry.getErrorCount(space)

    /**
     * The space is ignored: one switch error code is stored for all spaces.
     */
    override fun getSwitchConfigErrorCode(space: Int): Int = sSettings?.switchConfigErrorCode ?: 0

    override fun getMaterialErrorCode(space: Int): MtrErCd = ErrorCodeRegistry.getErrorCode(space)

    override fun setChoicePlacement(space: Int, choicePlacement: ChPlm) {
        choicePlacements[space] = choicePlacement
        // Stored for later sources and set on the current one.
        sources[space]?.adConfig?.choicePlacement = choicePlacement
    }

    override fun sendSSPRequest(space: Int, errorCode: Int, searchId: String, creativeId: String?) {
        sendSSP(SSPInfo.ACTION_REQUEST, space, errorCode, searchId, creativeId)
    }

    override fun sendSSPFill(space: Int, errorCode: Int, searchId: String, creativeId: String?) {
        sendSSP(SSPInfo.ACTION_FILL, space, errorCode, searchId, creativeId)
    }

    override fun sendSSPEd(space: Int, errorCode: Int, searchId: String, creativeId: String) {
        sendSSP(SSPInfo.ACTION_IMPRESSION, space, errorCode, searchId, creativeId)
    }

    override fun sendSSPClick(space: Int, errorCode: Int, searchId: String, creativeId: String) {
        sendSSP(SSPInfo.ACTION_CLICK, space, errorCode, searchId, creativeId)
    }

    /**
     * The code goes into a different field depending on the action. Impression codes become the ed
     * type, click codes the click type, and request and fill codes the ad network. sendSSPClick(3,
     * 2, ...) sets click type 2 on a click record for space 3.
     */
    private fun sendSSP(action: Int, space: Int, code: Int, searchId: String, creativeId: String?) {
        val info = SSPInfo(action, space, 0, searchId, creativeId, null, null)
        when (action) {
            SSPInfo.ACTION_IMPRESSION -> info.setEdType(code)
            SSPInfo.ACTION_CLICK -> info.setClickType(code)
            else -> info.setAdn(code)
        }
        // Sends at once; each call builds a new record, with zero and null for the remaining
        // fields.
        info.sendSSP()
    }

    /** Fetches the space's function config from the server when its cached one is too old. */
    override fun updateFunctionConfig(space: Int): IFunctionConfig =
        sFunctionConfigUpdater?.refreshFunctionConfig(space) ?: object : IFunctionConfig {}

    /**
     * Before initialize, both config getters return an empty config object that overrides nothing.
     */
    override fun getCurrentFunctionConfig(space: Int): IFunctionConfig =
        sFunctionConfigUpdater?.loadFunctionConfig(space) ?: object : IFunctionConfig {}

    override fun forbidFunctionForMemory(): Boolean {
        // No context or no activity service counts as not low on memory.
        val manager = sHostContext?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            ?: return false
        val info = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(info)
        // Follows the system's low-memory flag at the moment of the call.
        return info.lowMemory
    }

    override fun setBackupFunctionConfig(space: Int, config: String) {
        // Like the other settings writes, dropped before initialize.
        sSettings?.setBackupFunctionConfig(space, config)
    }

    /** Whether the space's function config has functions; the default when it has none yet. */
    override fun isFunctionEnabled(space: Int, defaultValue: Boolean): Boolean {
        // The config is read as a JSON array, so "[]" gives false and any non-empty array gives
        // true. A missing config gives the default.
        val config = sFunctionConfigUpdater?.loadFunctionConfig(space)?.functionConfig ?: return defaultValue
        return JSONArray(config).length() > 0
    }

    /**
     * An empty string when no search id can be generated.
     */
    override fun getSearchId(space: Int): String = DeviceInfo.generateSearchId(space) ?: ""

    /** Popups show in [PopupDisplay]'s own screen: no template is read. */
    override fun setPopUpTemplate(space: Int, template: String) {
    }

    override fun setAppConfigSpaces(spaces: MutableList<Int>) {
        // Replaces the whole set; spaces not in the new list lose access to the apps config.
        appConfigSpaces.clear()
        appConfigSpaces.addAll(spaces)
    }

    override fun setAppsConfig(config: String) {
        sSettings?.commonResConfig = config
    }

    /**
     * One shared config, handed only to the listed spaces.
     */
    override fun getAppsConfig(space: Int): String? =
        if (appConfigSpaces.contains(space)) sSettings?.commonResConfig else null

    override fun addRequestParam(space: Int, params: MutableMap<String, String>) {
        // Copied, and it replaces any earlier parameters for the space.
        requestParams[space] = HashMap(params)
    }

    /** The request parameters the app added for the space. */
    fun getExtraParams(space: Int): Map<String, String>? = requestParams[space]

    /**
     * False before initialize, and also when the stored config is null or empty.
     */
    override fun hasBackupMaterialConfig(space: Int): Boolean =
        !sSettings?.getBackupMaterialConfig(space).isNullOrEmpty()

    override fun setBackupMaterialConfig(space: Int, config: String) {
        sSettings?.setBackupMaterialConfig(space, config)
    }

    /** Adds the spaces whose last request failed, with their error codes. */
    override fun appendBlockData(data: MutableMap<String, Any>) {
        // Only spaces with a source are reported, keyed by the space id as text, and only when
        // their code is not N. If space 12 failed, "12" is mapped to its error code.
        for (space in sources.keys) {
            val code = ErrorCodeRegistry.getErrorCode(space)
            if (code != MtrErCd.N) {
                data[space.toString()] = code.errorCode
            }
        }
    }

    /** Adds the numbers of cached materials by form (embedded, strip, popup, incentive) to a report. */
    fun recordCacheCount(data: HashMap<String, Any>) {
        // Slots in order: embedded, strip, popup, incentive. Each source fills the same shared
        // array, so the report holds totals over all spaces.
        val counts = IntArray(4)
        for (source in sources.values) {
            source.countByType(counts)
        }
        data["cache_embedded"] = counts[0]
        data["cache_strip"] = counts[1]
        data["cache_popup"] = counts[2]
        data["cache_incentive"] = counts[3]
    }
}

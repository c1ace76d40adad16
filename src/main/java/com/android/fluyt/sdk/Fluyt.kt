/*
 * Holds the process-wide state of an SDK singleton that connects a host-supplied assist to data
 * collectors, a counter recorder, an RDP helper and a pluggable material engine. initialize must
 * run first: it sets the application context, preferences and main handler, builds the collectors,
 * starts the uptime thread and plugs in an Armada. Until pluginArmada runs, armada and
 * armadaManager are empty placeholders, and the source list, click list, auto-cache set, listener,
 * request and template maps hold configuration that pluginArmada replays into the real manager.
 * Consent is kept in preferences and forwarded to the engine.
 */
package com.android.fluyt.sdk

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.inputmethod.EditorInfo
import com.android.fluyt.api.IFluytAssist
import com.android.fluyt.api.IRDataCollector
import com.android.fluyt.function.FunctionConfigManager
import com.android.fluyt.utils.EmulatorDetector
import com.android.fluyt.utils.SharedPreferenceHelper
import com.android.fluyt.utils.TLog
import com.android.fluyt.utils.Utility
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.ISwitchListener
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.counter_dp.CounterDPRecorder
import com.r_dp.RDPHelper
import com.torrevio.slice.cut.asmr.StringFog
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@SuppressLint("StaticFieldLeak")
object Fluyt {

    /**
     * Name of the preference file used by consentStatus, setConsentStatus and initialize, so all
     * of them read and write the same store.
     */
    private val PREF_FILENAME = StringFog.decrypt("")


    const val CONSENT_NOT_ALLOWED = 0

    const val CONSENT_ALLOWED = 1

    /**
     * Default returned by consentStatus when no consent is stored; with this value pluginArmada
     * leaves the engine's consent setting untouched.
     */
    const val CONSENT_UNKNOWN = -1

    // application context of the host
    @SuppressLint("StaticFieldLeak")
    var hostContext: Context? = null
        private set

    /**
     * Created in initialize from the raw host assist, not the wrapper, and given the same HourlyDP
     * instance as the wrapper.
     */
    var fluytDataCollector: FluytDataCollector? = null

    // assist supplied by the host, wrapped in initialize
    var assist: IFluytAssist? = null
        private set


    @get:JvmName("rDataCollector")
    var rDataCollector: IRDataCollector? = null

    /**
     * A set, so adding a space twice has no extra effect; it is read only inside pluginArmada, so
     * spaces added afterwards do not reach the current manager through this set.
     */
    private val mAutoCacheSpaces = HashSet<Int>()

    /**
     * Each entry becomes a source in pluginArmada by sourceType: 1 embedded, 2 popup, 3 strip, 4
     * incentive; entries of other types only get their internal flag set.
     */
    internal var mSourceInfoList = ArrayList<ArmadaSourceInfo>()

    /**
     * Used as a space id both for an internal embedded source created in pluginArmada and for one
     * of the flags reported by recordFluytInit.
     */
    internal var PERSONAL_AD_TU = 3263
        private set

    internal var mArmadaClickInfoList = ArrayList<ArmadaClickInfo>()

    internal var mSwitchListeners = HashMap<Int, ISwitchListener>()

    /**
     * Keyed by templeId; every key needs a matching entry in mInterruptTimes, because pluginArmada
     * unwraps that lookup with !! and throws otherwise.
     */
    internal var mPendingRequests = HashMap<Int, LoadMaterialCallBack>()

    internal var mInterruptTimes = HashMap<Int, Long>()

    internal var mPopUpTemplates = HashMap<Int, String>()

    // consent requested before the armada was plugged in, -1 if none
    internal var mAllowPersonalizedMaterial = -1

    /**
     * Replaced together by pluginArmada, armadaManager being taken from the plugged armada, so the
     * two always refer to the same engine after plugging.
     */
    @get:JvmName("armada")
    var armada: IArmada = EmptyArmada()
    @get:JvmName("armadaManager")
    var armadaManager: IArmadaManager = EmptyArmadaManager()

    // also called in function form
    fun getArmada(): IArmada = armada

    fun getArmadaManager(): IArmadaManager = armadaManager

    fun getRDataCollector(): IRDataCollector? = rDataCollector

    /**
     * Captured when this object is first accessed and used as the baseline for every uptime value
     * stored by the alive-check thread, resetProcessLife and setPluginLoadTime.
     */
    var sProcessStartTime = SystemClock.elapsedRealtime()
    var sProcessId = Process.myPid()
    var appCreateTime: Long = 0
    var startInitializeTime: Long = 0
    var sProcessShortName : String? = null
    var sPrefs: SharedPreferenceHelper? = null
    private var sMainHandler: Handler? = null

    /**
     * Creates sPrefs on demand so consent can be read before initialize; returns CONSENT_UNKNOWN
     * when nothing is stored.
     */
    @Consent
    private val consentStatus: Int
        get() {
            if (sPrefs == null) sPrefs =
                SharedPreferenceHelper(PREF_FILENAME)

            return sPrefs!!.getInt(StringFog.decrypt(""), CONSENT_UNKNOWN)
        }

    /**
     * The parameter is nullable for callers, but templeId!! throws NullPointerException on null
     * before the manager is reached.
     */
    @JvmStatic
    fun isFunctionalShowable(templeId: Int?): Boolean {
        return FunctionConfigManager.getInstance().isShowable(templeId!!)
    }

    @JvmStatic
    fun isFunctionalShowable(templeId: Int?, isOverFirstDot: Boolean): Boolean {
        return FunctionConfigManager.getInstance().isShowable(templeId!!, isOverFirstDot)
    }

    @JvmStatic
    fun addFunctionConfigAdSpace(templeId: Int?) {
        FunctionConfigManager.getInstance().addAdSpace(templeId)
    }

    @JvmStatic
    fun removeFunctionConfigAdSpace(templeId: Int?) {
        FunctionConfigManager.getInstance().removeAdSpace(templeId)
    }

    @JvmStatic
    fun onMaterialShow(templeId: Int?) {
        FunctionConfigManager.getInstance().onMaterialShow(templeId)
    }

    /**
     * Also creates sPrefs on demand, so allowPersonalizedMaterial can store consent even before
     * initialize has run.
     */
    private fun setConsentStatus(@Consent status: Int) {
        if (sPrefs == null)
            sPrefs = SharedPreferenceHelper(PREF_FILENAME)
        sPrefs!!.setInt(StringFog.decrypt(""), status)
    }

    /**
     * Unlike consentStatus this does not create sPrefs, so it throws if called before initialize
     * or any consent access.
     */
    fun getReferrer(): String? {
        return sPrefs!!.getString(StringFog.decrypt(""))
    }

    internal fun addAutoCacheSpace(space: Int) {
        mAutoCacheSpaces.add(space)
    }

    internal fun removeAutoCacheSpace(space: Int) {
        mAutoCacheSpaces.remove(space)
    }

    /**
     * Only records the wall-clock time; any throwable is swallowed and printed only when TLog.DBG
     * is set.
     */
    @JvmStatic
    fun withApplicationOnCreate(application: Application) {
        try {
            appCreateTime = System.currentTimeMillis()


        } catch (e: Throwable) {
            if (TLog.DBG)
                e.printStackTrace()
        }

    }

    @Retention(AnnotationRetention.RUNTIME)
    annotation class Consent

    /**
     * The order matters: hostContext, assist and fluytDataCollector must be set before
     * pluginArmada, which does nothing when hostContext is null and unwraps assist and the
     * collector with !!.
     */
    @JvmStatic
    fun initialize(context: Context, fluytAssist: IFluytAssist) {
        startInitializeTime = System.currentTimeMillis()
        hostContext = context.applicationContext
        sProcessShortName = Utility.getCurrentProcessShortName(context)
        sPrefs = SharedPreferenceHelper(PREF_FILENAME)
        sMainHandler = Handler(context.mainLooper)

        // Placeholder so rDataCollector is not null while the real collector and its assist are
        // being built.
        rDataCollector = EmptyRDataCollector()
        // One HourlyDP shared by the assist wrapper and the data collector.
        var hourDP = HourlyDP()
        assist = FluytAssistWrapper(fluytAssist)
        (assist as FluytAssistWrapper).setHourDP(hourDP)
        fluytAssist.initializeDP(hostContext!!)
        fluytDataCollector = FluytDataCollector(fluytAssist)
        fluytDataCollector!!.setHourDP(hourDP)
        CounterDPRecorder.init(
            hostContext, CounterDPAssist(
                fluytAssist,
                fluytDataCollector!!
            )
        )

        val rdpAssist = RDPAssist(
            fluytAssist,
            fluytDataCollector!!
        )
        RDPHelper.getInstance()!!.init(rdpAssist)

        rDataCollector = RDataCollector(rdpAssist)
        (rDataCollector as RDataCollector).registerRDataObservable(FirebaseRDP(fluytAssist))


        // The thread starts only once per process; a second initialize skips it through
        // aliveCheckStarted but still plugs in a new Armada.
        runAliveCheckThread()


        pluginArmada(Armada())

        // emulator detection runs only once per install
        if(!sPrefs!!.getBoolean(StringFog.decrypt(""), false)) {
            // The flag is stored before the background thread starts, so a detection that fails or
            // crashes is not retried on later launches.
            sPrefs!!.setBoolean(StringFog.decrypt(""), true)
            Thread(Runnable {
                EmulatorDetector.isRunOnEmulator(context)
            }).start()
        }
        // Runs after pluginArmada, so the reported flags come from the real manager rather than
        // the empty placeholder.
        recordFluytInit()


    }

    /**
     * Reports six entries: whether functions are enabled for the three internal spaces, the
     * manager's memory restriction, the engine's personalized-material setting and whether an
     * assist is present.
     */
    private fun recordFluytInit() {
        val paramJson = HashMap<String, Any>()
        paramJson[StringFog.decrypt("")] = armadaManager.isFunctionEnabled(
            PERSONAL_AD_TU,
            false
        ).toString()
        paramJson[StringFog.decrypt("")] = armadaManager.isFunctionEnabled(
            3241,
            false
        ).toString()
        paramJson[StringFog.decrypt("")] = armadaManager.isFunctionEnabled(
            3221,
            false
        ).toString()
        paramJson[StringFog.decrypt("")] = armadaManager.forbidFunctionForMemory()
            .toString()
        paramJson[StringFog.decrypt("")] =
            armada.allowPersonalizedMaterial()
        paramJson[StringFog.decrypt("")] = (assist != null).toString()
        fluytDataCollector?.record(StringFog.decrypt(""), paramJson)
    }

    @JvmStatic
    fun appendRExtras(extras: Map<String, Any>) {
    }

    @JvmStatic
    fun isShowAppLS(lsTpye: Boolean): Boolean {
        return false
    }

    @JvmStatic
    fun resetDefaultSetting() {
    }


    @JvmStatic
    fun fluytShown(): Boolean {
        return false;
    }

    fun isLSEnabled(): Boolean {
        return false
    }

    @JvmStatic
    fun enableLS(enable: Boolean) {
    }

    fun isLSAutoOn(): Boolean {
        return false
    }

    fun isShowAppLS(): Boolean {
        return false
    }


    @JvmStatic
    fun destroy() {

    }

    @JvmStatic
    fun onFinish(outAttrs: EditorInfo) {

    }

    @JvmStatic
    fun onWindowHidden() {


    }

    @JvmStatic
    fun onStart(outAttrs: EditorInfo) {


    }

    @JvmStatic
    fun onWindowShown() {

    }

    @JvmStatic
    fun recordRecommendApp(pkgName: String) {
    }

    @JvmStatic
    fun removeRecommendApp(pkgName: String) {
    }

    @JvmStatic
    fun addBlackRecommendApp(pkgName: String) {
    }

    // initializes the given armada and replays the configuration collected before it was plugged in
    fun pluginArmada(armada: IArmada) {

        // When hostContext is null the whole block is skipped and the placeholders stay in place.
        Fluyt.hostContext?.let {
            ArmadaInitializer.initialize(
                armada, it, hostContext!!,
                ArmadaDataCollector(
                    assist!!, fluytDataCollector!!
                ), ArmadaUtility(assist!!)
            )
            Fluyt.armada = armada
            Fluyt.armadaManager = armada.armadaManager

            Fluyt.armada.setDebugMode(assist!!.debugMode())

            // An in-memory request takes precedence over the stored consent; this call also writes
            // it back to preferences.
            if (mAllowPersonalizedMaterial != -1) {
                allowPersonalizedMaterial(mAllowPersonalizedMaterial == 1)
            } else {
                val status = consentStatus
                // Stored consent is forwarded only when known; for example a stored 0 becomes
                // allowPersonalizedMaterial(false), while -1 forwards nothing.
                if (status != CONSENT_UNKNOWN) {
                    Fluyt.armada.allowPersonalizedMaterial(status == CONSENT_ALLOWED)
                }
            }

            for (sourceInfo in mSourceInfoList) {
                when (sourceInfo.sourceType) {
                    1 -> if (sourceInfo.size != null)
                        Fluyt.armadaManager.createEmbeddedSource(
                            sourceInfo.space,
                            sourceInfo.count,
                            sourceInfo.size
                        )
                    else
                        Fluyt.armadaManager.createEmbeddedSource(sourceInfo.space, sourceInfo.count)
                    4 -> Fluyt.armadaManager.createIncentiveSource(sourceInfo.space)
                    2 -> if (sourceInfo.size != null)
                        Fluyt.armadaManager.createPopupSource(sourceInfo.space, sourceInfo.size)
                    else
                        Fluyt.armadaManager.createPopupSource(sourceInfo.space)
                    3 -> Fluyt.armadaManager.createStripSource(sourceInfo.space)
                }

                // Runs for every entry, including those whose sourceType matched no branch.
                Fluyt.armadaManager.setInternalSpace(sourceInfo.space, sourceInfo.internal)
            }

            // internal spaces
            Fluyt.armadaManager.createEmbeddedSource(3221, 1)
            Fluyt.armadaManager.setInternalSpace(3221, true)

            // Each internal space is created with a count of 1 and flagged as internal, after the
            // replayed sources.
            Fluyt.armadaManager.createEmbeddedSource(3241, 1)
            Fluyt.armadaManager.setInternalSpace(3241, true)
            Fluyt.armadaManager.createEmbeddedSource(PERSONAL_AD_TU, 1)
            Fluyt.armadaManager.setInternalSpace(PERSONAL_AD_TU, true)

            for (space in mAutoCacheSpaces) {
                armada.armadaManager.startAutoCache(space)
            }

            for (clickInfo in mArmadaClickInfoList) {
                // An empty or null loaderType selects the overload without it; elements must be
                // non-null in both branches or !! throws.
                if (!TextUtils.isEmpty(clickInfo.loaderType)) {
                    armada.armadaManager.setClickableView(
                        clickInfo.adSpace,
                        clickInfo.loaderType!!, clickInfo.elements!!, clickInfo.canClickWholeView
                    )
                } else {
                    armada.armadaManager.setClickableView(
                        clickInfo.adSpace,
                        clickInfo.elements!!, clickInfo.canClickWholeView
                    )
                }
            }

            // Listeners are registered before updateSwitches, so the refresh runs with every
            // replayed listener in place.
            for ((space, listener) in mSwitchListeners) {
                armada.armadaManager.registerSwitchListener(space, listener)
            }
            armada.armadaManager.updateSwitches()


            for ((templeId, listener) in mPendingRequests) {
                // Each pending request is issued with its stored interrupt time; a missing entry
                // in mInterruptTimes throws here.
                armada.armadaManager.requestMaterial(templeId, listener, mInterruptTimes[templeId]!!)
            }


            // 备用配置
            assist!!.backupMaterialConfigs?.let {
                if (it.isNotEmpty()) {
                    for ((space, config) in it) {
                        armada.armadaManager.setBackupMaterialConfig(space, config)
                    }
                }
            }


            assist!!.backupFunctionConfigs?.let {
                if (it.isNotEmpty()) {
                    for ((space, config) in it) {
                        armada.armadaManager.setBackupFunctionConfig(space, config)
                    }
                }
            }

            // Fluyt 调取自弹
            for ((space, template) in mPopUpTemplates) {
                armada.armadaManager.setPopUpTemplate(space, template)
            }
        }
    }

    // builds a preference key from a key part and the process name
    fun getPrefKey(keyPart: String?, processName: String?): String {
        // Combines both parts through one format string, so each process name gets its own set of
        // preference keys.
        return String.format(StringFog.decrypt(""), keyPart, processName)
    }

    /**
     * Reports the four values stored by the previous run of this process; it returns early when
     * the checked value reads 0.
     */
    private fun recordLastProcessLife(processName: String?) {
        if(sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), processName)) == 0L) {
            return
        }
        var paramsMap = mutableMapOf<String, Any>(
            StringFog.decrypt("") to sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), processName)),
            StringFog.decrypt("") to sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), processName)),
            StringFog.decrypt("") to sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), processName)),
            StringFog.decrypt("") to sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), processName))
        )
        fluytDataCollector?.record(StringFog.decrypt(""), paramsMap)
    }

    /**
     * Stores this run's start baseline and zeroes three other per-process values, overwriting what
     * recordLastProcessLife has just reported.
     */
    private fun resetProcessLife(processName: String?) {
        sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), processName), sProcessStartTime)
        sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), processName), 0L)
        sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), processName), 0L)
        sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), processName), 0L)
    }

    /**
     * Stores, under a key built from name and the process name, the milliseconds elapsed since
     * sProcessStartTime.
     */
    fun setPluginLoadTime(name: String) {
        sPrefs!!.setLong(
            getPrefKey(String.format(StringFog.decrypt(""), name), sProcessShortName),
            SystemClock.elapsedRealtime() - sProcessStartTime
        )
    }

    /**
     * Guards runAliveCheckThread so only one polling thread exists per process.
     */
    private var aliveCheckStarted = false

    // periodically stores the process uptime, polling less often as the process ages
    private fun runAliveCheckThread() {
        if(aliveCheckStarted) {
            return
        }
        aliveCheckStarted = true

        // Reporting must come before resetting, or the previous run's values would already be
        // overwritten.
        recordLastProcessLife(sProcessShortName)
        resetProcessLife(sProcessShortName)
        Thread(Runnable {


            var lastCheckTime = SystemClock.elapsedRealtime()
            while (true) {
                val curTime = SystemClock.elapsedRealtime()
                // Each pass overwrites the stored uptime for this process with the time elapsed
                // since sProcessStartTime.
                sPrefs!!.setLong(
                    getPrefKey(
                        StringFog.decrypt(""),
                        sProcessShortName
                    ), curTime - sProcessStartTime
                )
                // Sleeps last at most 60 s, so a gap over 180000 ms means the thread was held up;
                // the gap is added to one counter and another is incremented. For example, a pass
                // 200 s after the last adds 200000 and 1.
                if (curTime - lastCheckTime > 180000) {
                    //休眠时间大于3分钟
                    sPrefs!!.addLong(
                        getPrefKey(
                            StringFog.decrypt(""),
                            sProcessShortName), curTime - lastCheckTime)
                    sPrefs!!.addLong(
                        getPrefKey(
                            StringFog.decrypt(""),
                            sProcessShortName
                        ), 1L)
                }
                try {
                    // Polling slows as the process ages: every 100 ms for the first 10 s, every
                    // second until 60 s, every 5 s until 5 minutes, then every minute; at 2
                    // minutes of uptime it sleeps 5000 ms.
                    if (curTime - sProcessStartTime < 10000L) {
                        Thread.sleep(100L)
                    } else if (curTime - sProcessStartTime < 60000L) {
                        Thread.sleep(1000L)
                    } else if (curTime - sProcessStartTime < 300000L) {
                        Thread.sleep(5000L)
                    } else {
                        Thread.sleep(60000L)
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                // curTime was captured before the sleep, so the next gap covers the sleep plus the
                // work of the pass.
                lastCheckTime = curTime
            }
        }).start()
    }


    @JvmStatic
    fun allowPersonalizedMaterial(allowed: Boolean) {
        if (allowed)
            setConsentStatus(CONSENT_ALLOWED)
        else
            setConsentStatus(CONSENT_NOT_ALLOWED)
        armada.allowPersonalizedMaterial(allowed)
    }
}

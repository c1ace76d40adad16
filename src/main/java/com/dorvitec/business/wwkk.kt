package com.dorvitec.business

import android.app.Application
import android.util.Log
import com.dorvitec.business.atc.AntiCheatHelper
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.config.IBConfig
import com.dorvitec.business.func.abtest.ABTestManager
import com.dorvitec.business.func.abtest.ABTestManagerImpl
import com.dorvitec.business.func.applink.AppLinkManager
import com.dorvitec.business.func.applink.AppLinkManagerImpl
import com.dorvitec.business.func.appsflyer.AppsFlyerManager
import com.dorvitec.business.func.apptracer.AppTracerImpl
import com.dorvitec.business.func.apptracer.AppTracerManager
import com.dorvitec.business.func.firebase.push.FirebasePushManager
import com.dorvitec.business.func.gdpr.GDPRManager
import com.dorvitec.business.func.global.GlobalManager
import com.dorvitec.business.func.global.GlobalManagerImpl
import com.dorvitec.business.func.material.MaterialManager
import com.dorvitec.business.func.material.MaterialManagerImpl
import com.dorvitec.business.func.gdpr.GDPRManagerImpl
import com.dorvitec.business.func.opa.OpaManager
import com.dorvitec.business.func.opa.OpaManagerImpl
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.fluyt.FluytManagerImpl
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.func.record.dp.DPManager
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.utils.WKBLauncherQuitSave
import com.dorvitec.business.webview.WebViewManager
import com.dorvitec.business.webview.WebViewManagerImpl
import com.google.gson.Gson

/**
 * The business layer's facade: the app, its configs, the token and the managers that
 * [Ext.initWKBaseApp] registers.
 */
object wwkk {

    private const val TAG = "wwkk"
    private const val ACCOUNT_ASSET = "account.json"

    enum class WKBaseInitStatus {
        NONE, INITIALIZING, COMPLETE
    }

    interface OnWKBaseInitOKCallBack {
        fun onInitOK()
    }

    private lateinit var application: Application
    private lateinit var config: IBConfig
    private lateinit var accountConfig: AccountConfig

    @Volatile
    private var initStatus = WKBaseInitStatus.NONE
    private val initOKCallBacks = ArrayList<OnWKBaseInitOKCallBack>()

    private lateinit var dpManager: DPManager
    private lateinit var abTestManager: ABTestManager
    private lateinit var appTracerManager: AppTracerManager
    private lateinit var webViewManager: WebViewManager
    private lateinit var opaManager: OpaManager
    private lateinit var gdprManager: GDPRManager
    private val firebasePushManager = FirebasePushManager()
    private val appsFlyerManager = AppsFlyerManager()
    private lateinit var fluytManager: FluytManager
    private lateinit var materialManager: MaterialManager
    private lateinit var globalManager: GlobalManager

    // Set from Java as setDebug(Boolean), read both as isDebug and isDebug().
    @get:JvmName("debug")
    var isDebug = false

    fun isDebug(): Boolean = isDebug

    fun app(): Application = application

    fun ibc(): IBConfig = config

    fun account(): AccountConfig = accountConfig

    fun initStatus(): WKBaseInitStatus = initStatus

    fun dp(): DPManager = dpManager

    fun abtest(): ABTestManager = abTestManager

    fun tracer(): AppTracerManager = appTracerManager

    fun webview(): WebViewManager = webViewManager

    fun opa(): OpaManager = opaManager

    fun gdprV2(): GDPRManager = gdprManager

    fun fpush(): FirebasePushManager = firebasePushManager
    fun fluyt(): FluytManager = fluytManager

    fun material(): MaterialManager = materialManager

    fun appsflyer(): AppsFlyerManager = appsFlyerManager

    fun getToken(): String? = TokenProvider.getToken(app())

    // also read as a property
    val token: String?
        @JvmName("token") get() = getToken()

    fun getChannelCode(): String? = account().channel

    fun getRecommendChannelCode(): String = account().recommendChannel.orEmpty()

    fun log(msg: String) = log(TAG, msg)

    fun log(tag: String, msg: String) {
        if (isDebug) Log.d(tag, msg)
    }

    fun logv(tag: String, msg: String) {
        if (isDebug) Log.v(tag, msg)
    }

    fun logs(msg: String) {
        if (isDebug) Log.i(TAG, msg)
    }

    fun logw(msg: String) {
        if (isDebug) Log.w(TAG, msg)
    }

    fun loge(msg: String) = loge(TAG, msg)

    fun loge(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    object Ext {

        var appLinkManager: AppLinkManager? = null

        /** Starts the business layer: the configs, then the managers. */
        fun initWKBaseApp(app: Application, ibc: IBConfig) {
            application = app
            config = ibc
            accountConfig = Gson().fromJson(Utils.getFromAssets(ACCOUNT_ASSET), AccountConfig::class.java)
                ?: AccountConfig()
            // Each manager registers here and is then initialised in the order that its
            // callers need (data points first: the others record).
            DPManagerImpl.registerInstance()
            AppTracerImpl.registerInstance()
            dp().init()
            dp().openActiveRecord()
            tracer().register(app)
            WebViewManagerImpl.registerInstance()
            ABTestManagerImpl.registerInstance()
            AppLinkManagerImpl.registerInstance()
            OpaManagerImpl.registerInstance()
            GDPRManagerImpl.registerInstance()
            abtest().init()
            Ext.appLinkManager?.init()
            opa().init()
            gdprV2().init()
            FluytManagerImpl.registerInstance()
            fluyt().init()
            AntiCheatHelper.init(app)
            MaterialManagerImpl.registerInstance()
            GlobalManagerImpl.registerInstance()
            WKBLauncherQuitSave.INSTANCE.init(app)
        }

        /** Activates once per start; [callBack] is called when that is complete. */
        @JvmOverloads
        fun initWKBaseWidgets(callBack: OnWKBaseInitOKCallBack? = null) {
            val complete: Boolean
            val start: Boolean
            synchronized(initOKCallBacks) {
                complete = initStatus == WKBaseInitStatus.COMPLETE
                if (!complete) callBack?.let { initOKCallBacks.add(it) }
                start = initStatus == WKBaseInitStatus.NONE
                if (start) initStatus = WKBaseInitStatus.INITIALIZING
            }
            if (complete) callBack?.onInitOK()
            if (start) Activator.getInstance(app()).activate()
        }

        fun setCurWKBaseInitStatus(status: WKBaseInitStatus) {
            val callBacks = synchronized(initOKCallBacks) {
                initStatus = status
                if (status != WKBaseInitStatus.COMPLETE) return
                initOKCallBacks.toList().also { initOKCallBacks.clear() }
            }
            callBacks.forEach { it.onInitOK() }
        }

        fun setDPManager(manager: DPManager) {
            dpManager = manager
        }

        fun setABTestManager(manager: ABTestManager) {
            abTestManager = manager
        }

        fun setAppTracerManager(manager: AppTracerManager) {
            appTracerManager = manager
        }

        fun setWebViewManager(manager: WebViewManager) {
            webViewManager = manager
        }

        fun setOpa(manager: OpaManager) {
            opaManager = manager
        }

        fun setGdprManager(manager: GDPRManager) {
            gdprManager = manager
        }

        fun setFluytManager(manager: FluytManager) {
            fluytManager = manager
        }

        fun setMaterialManager(manager: MaterialManager) {
            materialManager = manager
        }

        fun setGlobalManager(manager: GlobalManager) {
            globalManager = manager
        }
    }
}

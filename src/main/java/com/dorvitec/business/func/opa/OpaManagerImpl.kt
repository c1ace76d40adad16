/*
 * Connects the app's push handling to the Opa SDK. init installs preference and platform adapters,
 * a debug-only logger, a message receiver and a notification click listener, then applies any
 * migration branch switch, starts Opa and binds the FCM token once an activation token exists.
 * Incoming messages and clicks go first to the app-supplied receiver or listener and fall back to
 * WKBaseOpaHandler when that returns nothing useful. Show and click reports go to OpaHelper only
 * when push metadata exists, and always go to the app's data-point recorder. The migration manager
 * is read inside init, so it has to be set before init to matter.
 */
package com.dorvitec.business.func.opa

import android.content.Intent
import android.text.TextUtils
import com.cloud.basic.log.SimpleLoggerFactory
import com.cloud.basic.log.TLog
import com.cloud.opa.Opa
import com.cloud.opa.OpaHelper
import com.cloud.opa.OpaMigrate
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.nip.e.ActStatus
import com.nip.e.BindType
import com.nip.e.Channel
import com.nip.e.DataType
import com.nip.e.EdStatus
import com.nip.s.LogLevel
import com.nip.s.PushMeta
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.wwkk
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.func.record.dp.DPConst
import android.util.Log
import java.util.HashMap

/**
 * Only registerInstance creates objects, because the constructor is private.
 */
internal class OpaManagerImpl private constructor() : OpaManager {

    override var isTestServerEnabled: Boolean = false
        private set
    /**
     * Stays null until init runs, so the preference-backed calls before init do nothing or return
     * defaults.
     */
    private var mPreference: PreferenceImpl? = null
    private var mPlatform: PlatformImpl? = null
    private var mNotificationClickListener: OpaManager.NotificationClickListener? = null
    private var mOpaMessageReceiver: OpaManager.OpaMessageReceiver? = null
    private var mOpaMigrationManager: OpaManager.OpaMigrateManager? = null
    override val userId: String?
        get() {
            // Returns an empty string both before init and when no user id has been stored.
            return mPreference?.get(StringFog.decrypt(""), "") ?: ""
        }

    override fun setUserId(userId: String?) {
        // A null userId leaves the stored value as it is, but the token is still bound with CREATE
        // and activation success is still reported.
        userId?.let {
            mPreference?.put(StringFog.decrypt(""), it)
        }
        bindToken(BindType.CREATE)
        OpaHelper.onActivateSuccess()
    }

    override fun init() {
        // The adapters are created and handed to Opa before initPush, because the receivers and
        // Opa.start come after them.
        mPreference = PreferenceImpl(wwkk.app())
        mPlatform = PlatformImpl()
        Opa.getInstance().initPlatform(mPlatform)
        Opa.getInstance().initPreference(mPreference)
        initPush()
    }

    private fun initPush() {
        TLog.registerLogger(SimpleLoggerFactory.createSimpleLogger(object : TLog.ISimpleLogger {
            override fun print(level: LogLevel, tag: String?, message: String?) {
                // Messages are printed only in debug builds, with the log level appended to the
                // tag.
                if (wwkk.isDebug()) {
                    Log.v(StringFog.decrypt("") + level, tag + StringFog.decrypt("") + message)
                }
            }
        }))
        OpaHelper.registerTypesAndListener(arrayOf(DataType.RECOMMEND_ANDROID_PUSH_SCHEMA_V1), object : OpaHelper.Receiver {
            override fun onNewEvent(meta: PushMeta, data: Any) {
                wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + data)
                // A receiver that returns true consumes the message. A false result, or no
                // receiver at all, falls through to the default SHOW handling.
                if (mOpaMessageReceiver?.onMessageReceiver(meta, data) == true) {
                    return
                } else {
                    //mOpaMessageReceiver没有处理消息，就使用默认的处理方式
                    WKBaseOpaHandler.handleOpaMessage(wwkk.app().applicationContext, meta, data, WKBaseOpaHandler.HandleType.SHOW)
                }
            }
        })

        OpaHelper.setNotificationClickListener(object : OpaHelper.NotificationClickListener {
            override fun onClickNotification(meta: PushMeta, data: Any): ActStatus.Info? {
                // A non-null result from the app listener wins. Otherwise the default click
                // processing decides the result.
                mNotificationClickListener?.onClickNotification(meta, data)?.let {
                    return it
                }
                return processNotificationClick(meta, data)
            }
        })
        // A migration manager set after init never reaches this branch-switch call.
        if (mOpaMigrationManager != null) {
            OpaMigrate.onMigratePushBranchSwitch(mOpaMigrationManager?.currentBranchSwitch)
        }
        // Opa is started only after the receiver and the click listener are registered.
        Opa.start()
        // Each time a token arrives, the token is bound with TIMELY and activation success is
        // reported.
        Activator.getInstance(wwkk.app().applicationContext).registerActivateListener(object : Activator.OnTokenAvailable {
            override fun onTokenAvailable(token: String) {
                bindToken(BindType.TIMELY)
                OpaHelper.onActivateSuccess()
            }
        })
        // When a token already exists at init, it is bound at once, but onActivateSuccess is not
        // called on this path.
        if (TokenProvider.checkToken(wwkk.app())) {
            bindToken(BindType.TIMELY)
        }
    }

    override fun setOpaMessageReceiver(receiver: OpaManager.OpaMessageReceiver) {
        mOpaMessageReceiver = receiver
    }

    override fun setOpaMigrateManager(migrationManager: OpaManager.OpaMigrateManager) {
        mOpaMigrationManager = migrationManager
    }

    /**
     * Defaults to true. When it is false, processFCMMixData ignores every intent.
     */
    private var mAutoProcessFCMMixDataInBaseActivityEnabled = true

    override fun processFCMMixData(intent: Intent) {
        if (mAutoProcessFCMMixDataInBaseActivityEnabled) {
            // runCatching turns any exception thrown while reading the extra into null.
            val data = kotlin.runCatching { intent.getStringExtra(StringFog.decrypt("")) }.getOrNull()
            // The second extra is forwarded only when this marker extra matches. A missing marker
            // or a missing payload does nothing.
            if (StringFog.decrypt("")== data) {
                kotlin.runCatching { intent.getStringExtra(StringFog.decrypt("")) }.getOrNull()?.let {
                    OpaHelper.processThirdPartyClickData(it)
                }
            }
        }
    }

    override fun processNotificationClick(meta: PushMeta, data: Any): ActStatus.Info? {
        // The default CLICK handling always runs before the action status is worked out.
        WKBaseOpaHandler.handleOpaMessage(wwkk.app().applicationContext, meta, data, WKBaseOpaHandler.HandleType.CLICK)
        var info: ActStatus.Info? = null
        WKBaseOpaHandler.getActionFromSchema(data)?.let { action ->
            if (action.hasActionType() && action.hasActionUrl() && !TextUtils.isEmpty(action.actionUrl)) {
                info = OpaAction.convert(action.actionType).actStatusInfo
            }
        }
        return info
    }

    override fun enableAutoProcessFCMMixDataInBaseActivity(enable: Boolean) {
        mAutoProcessFCMMixDataInBaseActivityEnabled = enable
    }

    override fun setNotificationClickListener(notificationClickListener: OpaManager.NotificationClickListener) {
        mNotificationClickListener = notificationClickListener
    }

    /**
     * 上报push展示记录
     * @param status
     * @param info
     * @param meta
     */
    override fun recordShow(status: EdStatus, info: EdStatus.Info?, meta: PushMeta?) {
        // The SDK report needs metadata, while the data-point record below is written either way.
        if (meta != null) {
            OpaHelper.recordShow(status, info, meta)
        }
        val params: MutableMap<String, Any> = HashMap()
        params[StringFog.decrypt("")] = status.content
        info?.let { params[StringFog.decrypt("")] = it.content }
        // With metadata, a true flag and six metadata fields are added. Without it, the record
        // holds the status, the optional info and a false flag.
        meta?.let {
            params[StringFog.decrypt("")] = true
            params[StringFog.decrypt("")] = it.batchId
            params[StringFog.decrypt("")] = it.custom
            params[StringFog.decrypt("")] = it.dataType
            params[StringFog.decrypt("")] = it.pushChannel
            params[StringFog.decrypt("")] = it.pushId
            params[StringFog.decrypt("")] = it.pushSource
        } ?: run {
            params[StringFog.decrypt("")] = false
        }
        wwkk.dp().record(DPConst.OPA_PUSH_SHOW, params)
    }

    /**
     * 上报push点击记录
     * @param status
     * @param info
     * @param meta
     */
    override fun recordClick(status: ActStatus, info: ActStatus.Info?, meta: PushMeta?) {
        // Mirrors recordShow, but for clicks, and records under OPA_PUSH_CLICK.
        if (meta != null) {
            OpaHelper.recordClick(status, info, meta)
        }
        val params: MutableMap<String, Any> = HashMap()
        params[StringFog.decrypt("")] = status.content
        info?.let { params[StringFog.decrypt("")] = it.content }
        meta?.let {
            params[StringFog.decrypt("")] = true
            params[StringFog.decrypt("")] = it.batchId
            params[StringFog.decrypt("")] = it.custom
            params[StringFog.decrypt("")] = it.dataType
            params[StringFog.decrypt("")] = it.pushChannel
            params[StringFog.decrypt("")] = it.pushId
            params[StringFog.decrypt("")] = it.pushSource
        } ?: run {
            params[StringFog.decrypt("")] = false
        }
        wwkk.dp().record(DPConst.OPA_PUSH_CLICK, params)
    }

    private fun bindToken(type: BindType) {
        var instance: FirebaseInstanceId? = null
        try {
            // If Firebase initialization or lookup throws IllegalStateException, instance stays
            // null and no token is bound.
            FirebaseApp.initializeApp(wwkk.app())
            instance = FirebaseInstanceId.getInstance()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        if (null != instance) {
            // Binds whatever token FirebaseInstanceId returns at this moment, on the FCM channel,
            // with the given bind type.
            OpaHelper.bindToken(Channel.FCM, instance.token, null, type)
        }
    }

    override fun enableTestServer(enable: Boolean) {
        // Only stores the flag, which is exposed through isTestServerEnabled.
        isTestServerEnabled = enable
    }

    override fun updateSwitchSetting(settings: Map<String, Int?>) {
        OpaHelper.updateSwitchSetting(settings)
    }


    override fun getSwitchSetting(): Map<String, Int> {
        return OpaHelper.getCurrentSwitchSetting()
    }

    companion object {
        @Volatile
        private var instance: OpaManagerImpl? = null

        fun registerInstance() {
            // Double-checked locking on a volatile field creates at most one instance. Every call
            // hands that same instance to wwkk.Ext.setOpa again.
            wwkk.Ext.setOpa(instance ?: synchronized(this) {
                instance ?: OpaManagerImpl().also { instance = it }
            })
        }
    }
}

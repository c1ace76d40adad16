/*
 * Obtains, stores and broadcasts an activation token, either through an injected
 * IActivatorDelegate or through the ActivateClient SDK on a private handler thread. One lazily
 * created instance exists per process. Its constructor moves any stored token into the old-token
 * slot on upgrade, then starts the thread and registers the SDK listener. activate() uses the
 * isActivating flag to refuse overlapping requests, and results reach activateFinished. That
 * method parses the raw token, persists it when it differs from the stored old token, and notifies
 * the registered OnTokenAvailable listeners. updateToken pushes a token in directly without a
 * request.
 */
package com.dorvitec.business.func.record.activate

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.text.TextUtils
import com.cloud.sdk.activate.ActivateClient
import com.cloud.sdk.activate.ActivateResult
import com.cloud.sdk.activate.IActivateListener
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

class Activator private constructor(context: Context) {
    /**
     * Volatile because it is written from the delegate callback and the handler thread and read
     * under the instance lock; it is cleared either by the delegate result or by runnable, 3000 ms
     * after activateFinished.
     */
    @Volatile
    var isActivating = false
    /**
     * Guarded by synchronizing on the list itself; register drops nulls and duplicates.
     */
    private val mListeners = ArrayList<OnTokenAvailable>()
    private val mContext: Context
    private var activateAssist: ActivateAssist? = null
    private var mHandler: Handler? = null
    private var mDelegate: IActivatorDelegate? = null

    /**
     * Set when a request starts; activateFinished reports the difference, e.g. start at 10000 ms
     * and finish at 12500 ms gives 2500.
     */
    private var mStartActivateTime = 0L

    interface OnTokenAvailable {
        fun onTokenAvailable(token: String)
    }

    // Clears the activating flag some time after an activation has finished.
    internal var runnable: Runnable = Runnable { this.isActivating = false }

    fun setDelegate(delegate: IActivatorDelegate) {
        this.mDelegate = delegate
    }

    fun registerActivateListener(listener: OnTokenAvailable?) {
        synchronized(this.mListeners) {
            if (null != listener && !this.mListeners.contains(listener)) {
                this.mListeners.add(listener)
            }
        }
    }

    fun unregisterActivateListener(listener: OnTokenAvailable?) {
        synchronized(this.mListeners) {
            listener?.let {
                this.mListeners.remove(it)
            }
        }
    }

    private fun notifyTokenAvailable(token: String) {
        // The listeners are copied under the lock and called outside it, so a listener that
        // registers or unregisters during its callback does not disturb the loop.
        var listeners: Array<OnTokenAvailable>? = null
        synchronized(this.mListeners) {
            if (this.mListeners.size > 0) {
                listeners = this.mListeners.toTypedArray()
            }
        }
        if (null != listeners) {
            for (listener in listeners!!) {
                listener.onTokenAvailable(token)
            }
        }
    }


    /**
     * Must run before activate or updateToken, which dereference mHandler with !!; the
     * constructor's init block calls it.
     */
    private fun init(context: Context) {
        val thread = HandlerThread(StringFog.decrypt(""))
        thread.start()
        this.mHandler = Handler(thread.looper)
        this.initActivate(context)
    }

    private fun initActivate(context: Context) {
        this.activateAssist = ActivateAssist(context)
        val client = ActivateClient.getInstance()
        client.initialize(this.activateAssist!! , this.mActivateListener)
    }

    @Synchronized
    fun activate() {
        if (this.isActivating) {
            wwkk.loge(StringFog.decrypt(""))
            return
        }

        this.isActivating = true

        val delegate = this.mDelegate
        if (null != delegate) {
            mStartActivateTime = SystemClock.elapsedRealtime()
            wwkk.loge(StringFog.decrypt(""))
            delegate.activate(object : IActivatorDelegate.IActivateResult {
                override fun onResult(token: String) {
                    // The delegate path clears the flag at once; an empty token skips
                    // activateFinished, so nothing is saved and no listener is told.
                    isActivating = false
                    wwkk.loge(StringFog.decrypt("") + token)
                    if (!TextUtils.isEmpty(token)) {
                        activateFinished(token)
                    }
                }
            })
        } else {
            // The SDK path runs off the caller's thread, and the flag stays set until
            // activateFinished posts runnable.
            mHandler!!.post(object : Runnable {
                override fun run() {
                    doActivate()
                }
            })
        }
    }

    private fun doActivate() {
        mStartActivateTime = SystemClock.elapsedRealtime()
        wwkk.loge(StringFog.decrypt(""))
        // Type 0 means no old token is stored (first activation) and 1 means one exists, which
        // setupOldToken then hands to the client before the request.
        val type = this.activateType
        if (type == 0) {
            wwkk.dp().recordNoFireBase(DPConst.ACTIVATE_REQUEST, StringFog.decrypt(""))
        } else if (type == 1) {
            wwkk.dp().recordNoFireBase(DPConst.ACTIVATE_REQUEST, StringFog.decrypt(""))
        }
        this.setupOldToken(type)
        val client = ActivateClient.getInstance()
        client.activate(this.mContext, type)
    }

    private val activateType: Int
        get() {
            val oldToken =
                SharePreUtils.getInstance(mContext).getStringValue(SettingId.ACTIVATE_OLD_TOKEN)
            return if (TextUtils.isEmpty(oldToken)) 0 else 1
        }

    private fun setupOldToken(type: Int) {
        if (type == 0) {
            return
        }

        val oldToken =
            SharePreUtils.getInstance(mContext).getStringValue(SettingId.ACTIVATE_OLD_TOKEN)
        val client = ActivateClient.getInstance()
        // The old token is passed with a fixed prefix prepended; type 0 never reaches here.
        client.setToken(StringFog.decrypt("") + oldToken)
    }

    @Synchronized
    private fun activateFinished(token: String) {
        // Posted before the empty check, so the flag still clears 3000 ms later when the token is
        // empty; the method shares the instance lock with activate.
        this.mHandler!!.postDelayed(this.runnable, 3000)

        if (TextUtils.isEmpty(token)) {
            return
        }

        val realToken = parseToken(token)

        val oldToken =
            SharePreUtils.getInstance(mContext).getStringValue(SettingId.ACTIVATE_OLD_TOKEN)
        wwkk.loge(StringFog.decrypt("") + token)
        wwkk.loge(StringFog.decrypt("") + oldToken)


        // Report payload with the parsed token, the previous old token (or an empty string when
        // null), whether the SDK listener has fired, and the elapsed milliseconds.
        val map = HashMap<String, Any>()
        map[StringFog.decrypt("")] = realToken
        map[StringFog.decrypt("")] = oldToken ?: ""
        map[StringFog.decrypt("")] = isActivateComplete
        map[StringFog.decrypt("")] =
            SystemClock.elapsedRealtime() - mStartActivateTime

        // Only a non-empty token that differs from the stored old token is kept, e.g. old "abc"
        // and new "abc" records ACTIVATE_TOKEN_INVALID and notifies no one.
        if (!TextUtils.isEmpty(realToken) && realToken != oldToken) {
            wwkk.dp().recordNoFireBase(DPConst.ACTIVATE_FINISH, map)
            val activateVersionCode = Utils.getVersionCode(mContext)
            wwkk.loge(
                StringFog.decrypt(""),
                StringFog.decrypt("") + activateVersionCode
            )
            // Both token slots get the new value, so the next activateType returns 1 and the next
            // request sends it as the old token.
            SharePreUtils.getInstance(mContext)
                .setIntValue(SettingId.LAST_ACTIVATE_VERSION, activateVersionCode)
            SharePreUtils.getInstance(mContext)
                .setStringValue(SettingId.ACTIVATE_TOKEN, realToken)
            SharePreUtils.getInstance(mContext)
                .setStringValue(SettingId.ACTIVATE_OLD_TOKEN, realToken)
            SharePreUtils.getInstance(mContext)
                .putLong(StringFog.decrypt(""), System.currentTimeMillis())
            notifyTokenAvailable(realToken)
        } else {
            wwkk.dp().recordNoFireBase(DPConst.ACTIVATE_TOKEN_INVALID, map)
        }

    }

    // Splits the raw token into key/value pairs and returns the value of the matching key,
    // or the whole token when no pair matches.
    private fun parseToken(token: String?): String {
        // A null or empty input yields "" before any splitting.
        if (TextUtils.isEmpty(token)) return ""

        val regex = StringFog.decrypt("")

        val subRegex = StringFog.decrypt("")

        // Trailing empty pieces are dropped, and realToken falls back to the whole input.
        val pairs = token!!.split(regex.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var realToken: String = token

        for (pair in pairs) {
            val info = pair.split(subRegex.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            // Pairs without a value part are skipped, and the first matching key wins because of
            // the break.
            if (info.size > 1) {
                val type = info[0].trim { it <= ' ' }
                val value = info[1].trim { it <= ' ' }
                if (StringFog.decrypt("") == type) {
                    realToken = value
                    break
                }
            }
        }

        // The removal applies to both a matched value and the fallback whole token.
        return realToken.replace(StringFog.decrypt(""), "")
    }

    /**
     * Compares against TokenProvider.getToken rather than the old-token slot. The preferences are
     * written on the caller's thread, then the client update and notification run on the handler
     * thread; isActivating is left untouched.
     */
    fun updateToken(token: String) {
        val realToken = parseToken(token)
        if (!TextUtils.isEmpty(realToken)) {
            if (realToken != TokenProvider.getToken(wwkk.app())) {
                SharePreUtils.getInstance(mContext)
                    .setIntValue(SettingId.LAST_ACTIVATE_VERSION, Utils.getVersionCode(mContext))
                SharePreUtils.getInstance(mContext)
                    .setStringValue(SettingId.ACTIVATE_TOKEN, realToken)
                SharePreUtils.getInstance(mContext)
                    .setStringValue(SettingId.ACTIVATE_OLD_TOKEN, realToken)
                mHandler!!.post(object : Runnable {
                    override fun run() {
                        val client = ActivateClient.getInstance()
                        client.setToken(realToken)
                        notifyTokenAvailable(realToken)
                    }

                })
            }
        }
    }

    internal fun getActivateAssist(): ActivateAssist? {
        return this.activateAssist
    }

    private val mActivateListener: IActivateListener = object : IActivateListener {
        override fun onActivateResult(result: ActivateResult?) {
            // Stored in the companion object, so every later finish report in the process carries
            // true.
            isActivateComplete = true
            wwkk.Ext.setCurWKBaseInitStatus(wwkk.WKBaseInitStatus.COMPLETE)
            wwkk.loge(StringFog.decrypt("") + result?.token)
            // A failure while recording the server region is printed and swallowed so token
            // handling still proceeds.
            try {
                ServerLocator.recordServerRegion(true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Prefers the token in the result and falls back to the client's current token when
            // the result or its token is null.
            var realToken = result?.token
            if (null == realToken) {
                val client = ActivateClient.getInstance()
                realToken = client.token
            }
            activateFinished(realToken!!)
        }
    }


    /**
     * Placed after mActivateListener in the class body, so that listener is already initialized
     * when init hands it to ActivateClient.initialize. On upgrade the old slot takes the parsed
     * legacy login token if non-empty, otherwise the previous ACTIVATE_TOKEN, and ACTIVATE_TOKEN
     * is then cleared.
     */
    init {
        this.mContext = context.applicationContext
        if (TokenProvider.isUpgrade(mContext)) {
            val legacyToken = parseToken(wwkk.ibc().loginToken)
            if (!TextUtils.isEmpty(legacyToken)) {
                SharePreUtils.getInstance(mContext)
                    .setStringValue(SettingId.ACTIVATE_OLD_TOKEN, legacyToken)
            } else {
                val oldToken = SharePreUtils.getInstance(mContext)
                    .getStringValue(SettingId.ACTIVATE_TOKEN)
                if (!TextUtils.isEmpty(oldToken)) {
                    SharePreUtils.getInstance().setStringValue(SettingId.ACTIVATE_OLD_TOKEN, oldToken)
                }
            }
            SharePreUtils.getInstance().setStringValue(SettingId.ACTIVATE_TOKEN, null)
        }
        this.init(mContext)
    }


    companion object {
        private var isActivateComplete = false
        @Volatile
        private var sIns: Activator? = null
        /**
         * Double-checked locking on the volatile sIns; only the first caller's context is used,
         * reduced to its application context, and later arguments are ignored.
         */
        fun getInstance(context: Context): Activator {
            if (null == sIns) {
                synchronized(this) {
                    if (null == sIns) {
                        sIns = Activator(context)
                    }
                }
            }
            return sIns!!
        }
    }
}

/*
 * Adapts ABTestClient to the ABTestManager interface and publishes one lazily built instance
 * through wwkk.Ext. init configures the client with debug mode, package, device identifier,
 * account metadata and the diversions to trigger automatically, then marks the manager initialized
 * and releases any waiting listener once. After that it forwards tokens to the client together
 * with the server address, both from the Activator callback and at once when a checked token
 * already exists. The remaining methods delegate straight to the ABTestClient singleton.
 */
package com.dorvitec.business.func.abtest

import android.text.TextUtils
import com.cloud.sdk.abtest.ABTestClient
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.TrustUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

class ABTestManagerImpl private constructor(): ABTestManager {
    companion object {
        @Volatile
        private var instance: ABTestManagerImpl? = null
        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second read inside synchronized stops two threads from each building one.
         */
        fun registerInstance() {
            wwkk.Ext.setABTestManager(instance
                ?: synchronized(this) {
                    instance
                        ?: ABTestManagerImpl().also { instance = it }
                })
        }
    }

    private var isInitialzed = false

    override val experimentMark: String
    get() {
        return ABTestClient.getInstance().experimentMark
    }


    private var mInitializeListener: ABTestManager.OnInitializeListener? = null

    override fun init() {
        var accountToken = wwkk.getToken()
        ABTestClient.setDebugMode(wwkk.isDebug)
        // Falls back to an empty list when the account has no abtest settings, so the extra
        // diversion below can always be appended.
        val autoTriggerDivs = wwkk.account().abtest?.autoTriggerDivs ?: arrayListOf()
        autoTriggerDivs.add(StringFog.decrypt(""))
        ABTestClient.getInstance().initialize(wwkk.app(), wwkk.account().pkg, Utils.getIdentifier(wwkk.app().applicationContext), TrustUtils.getMetaFromAccount(), autoTriggerDivs)

        // The flag is set before notifying, so a listener registered from inside onInitialized is
        // called at once rather than stored.
        isInitialzed = true
        mInitializeListener?.onInitialized()
        // Cleared so the pending listener fires only once and is not held after initialization.
        mInitializeListener = null

        val activator = Activator.getInstance(wwkk.app().applicationContext)
        activator.registerActivateListener(object: Activator.OnTokenAvailable {
            override fun onTokenAvailable(token: String) {
                triggerOnTokenUpdate(token = token)
            }
        })
        //已存在有效token，则立即触发
        if(accountToken != null && accountToken.isNotEmpty() && TokenProvider.checkToken(wwkk.app())) {
            triggerOnTokenUpdate(token = accountToken)
        }

    }


    /**
     * Drops null or empty tokens; otherwise sends the token with the address ServerLocator returns
     * at this moment, so each call reads the address afresh.
     */
    private fun triggerOnTokenUpdate(token: String?) {
        if(TextUtils.isEmpty(token)) return
        val location = ServerLocator.getServerAddress()

        ABTestClient.getInstance().triggerTokenUpdate(token, location)
    }

    override fun triggerDiversion(diversion: String) {
        ABTestClient.getInstance().triggerDiversion(arrayListOf(diversion))
    }

    override fun triggerDiversion(divs: ArrayList<String>) {
        ABTestClient.getInstance().triggerDiversion(divs)
    }

    override fun getParamStringValue(key: String, defaultValue: String): String {
        return ABTestClient.getInstance().getParamValue(key, defaultValue)
    }

    override fun getParamBoolValue(key: String, defaultValue: Boolean): Boolean {
        // The default is passed as a string and the result parsed with Kotlin toBoolean, which is
        // true only for "true" ignoring case; a stored "1" or "yes" yields false.
        return ABTestClient.getInstance().getParamValue(key, defaultValue.toString()).toBoolean()
    }

    override fun belongsToExperiment(diversion: String): Boolean{
        return ABTestClient.getInstance().belongsToExperiment(diversion)
    }

    /**
     * Calls the listener immediately if init has finished, otherwise keeps it as the single
     * pending listener, so a second call before init replaces the first.
     */
    override fun setOnInitializeListener(listener: ABTestManager.OnInitializeListener) {
        if(isInitialzed) {
            listener.onInitialized()
        } else {
            this.mInitializeListener = listener
        }
    }

    override fun destroy() {
    }
}

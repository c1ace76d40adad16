/*
 * Gives DPRecorder its runtime settings from app-wide state: token, debug flag, server address and
 * ports, trust metadata, and a strategy file from ConfigManager. It runs activation again when the
 * token is invalid and forwards crashes to Firebase Crashlytics. Upload pacing depends on how
 * recent the last successful activation was. Within an hour of it, forced uploads use a 5-second
 * interval instead of the default.
 */
package com.dorvitec.business.func.record.dp

import com.cloud.us.core.IDPConfig
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.nip.p.TrustMeta
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.config.ConfigManager
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.DavinciHelper
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.TrustUtils
import com.dorvitec.business.wwkk
import java.util.Locale
import java.util.concurrent.TimeUnit

class WKDPConfig : IDPConfig() {
    companion object {
        private var INFO_APPS = 3
        private var INTERVAL_INFO_APPS = 1

        private var REAL_TIME_USE_UPLOAD_INTERVAL: Long = TimeUnit.HOURS.toMillis(1) //开启阈值
        private var MIN_REAL_TIME_UPLOAD_INTERVAL_PER_SEND: Long = TimeUnit.SECONDS.toMillis(5)
    }

    override fun getToken(): String? {
        return wwkk.token
    }

    override fun onStrategyUpdate(initializing: Boolean) {

    }

    override fun isDebugMode(): Boolean {
        return wwkk.isDebug
    }

    override fun onTokenInvalid() {
        // token失效，重新激活以获取新token
        Activator.getInstance(wwkk.app().applicationContext).activate()
    }

    override fun getHttpPort(): Int {
        return DavinciHelper.getServerPort(false)
    }

    override fun getHttpsPort(): Int {
        return DavinciHelper.getServerPort(true)
    }

    override fun getServerAddress(): String? {
        return ServerLocator.getServerAddress()
    }

    override fun getInfoInterval(type: Int): Int {
        val dpCollectEnabled = wwkk.gdprV2().isDPCollectEnabled
        // Only info type 3 gets the override, and only while GDPR DP collection is enabled. Every
        // other case uses the base interval.
        return if (dpCollectEnabled && type == INFO_APPS) {
            INTERVAL_INFO_APPS
        } else super.getInfoInterval(type)
    }

    /**
     * The event name is ignored, and a null throwable records nothing.
     */
    override fun recordCrash(event: String?, throwable: Throwable?) {
        if (throwable != null) {
            FirebaseCrashlytics.getInstance().recordException(throwable)
        }
    }

    override fun getForceUploadInterval(): Long {
        return if (lessThanOneHourSinceLastActivation()) {
            MIN_REAL_TIME_UPLOAD_INTERVAL_PER_SEND
        } else {
            super.getForceUploadInterval()
        }

    }

    /**
     * Reads the stored activation time, with 0 when absent, and returns true only for a gap of 1
     * ms to one hour. Activation 30 minutes ago gives 1,800,000, so true. Never activated gives a
     * gap equal to now, so false. A future timestamp gives zero or less, so false.
     */
    private fun lessThanOneHourSinceLastActivation(): Boolean {
        val nowMillis = System.currentTimeMillis()
        val lastActiveSuccessMillis = SharePreUtils.getInstance().getLong(StringFog.decrypt(""), 0L)

        val dValue = nowMillis - lastActiveSuccessMillis

        // The timing values are formatted and logged only in debug builds, so release builds skip
        // the format work.
        if (wwkk.isDebug) {
            val results = String.format(Locale.US, StringFog.decrypt(""),
                    nowMillis,
                    lastActiveSuccessMillis,
                    dValue)
            wwkk.log(
                    StringFog.decrypt(""),
                    results)
        }
        return dValue in 1..REAL_TIME_USE_UPLOAD_INTERVAL
    }

    /**
     * Always 600,000 ms, whatever the activation state.
     */
    override fun getAlarmInterval(): Long = TimeUnit.MINUTES.toMillis(10)

    override fun getTrustMeta(): TrustMeta? = TrustUtils.getMetaFromAccount()

    override fun getStrategyFileContent(): String = ConfigManager.getConfig(StringFog.decrypt("")).orEmpty()

}

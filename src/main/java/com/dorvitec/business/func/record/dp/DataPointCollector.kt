/*
 * Sends analytics events to up to three sinks: the DPRecorder usage store, a Firebase-based
 * collector and AppsFlyer. Each sink is switched on or off by a process-wide flag in the
 * companion. Typed overloads turn scalar values into strings and pass them to a String or map
 * variant. A string value is wrapped in a one-entry map before it is sent. Before DPRecorder and
 * Firebase sends, putAdditionalValue adds shared context such as the token, session ids, version,
 * SDK level and a random UUID. Every recording path runs on the instance, so the init block has
 * already set up DPRecorder with WKDPConfig.
 */
package com.dorvitec.business.func.record.dp

import android.os.Build
import com.appsflyer.AppsFlyerLib
import com.valtarel.tracker.tracer.Tracer
import com.cloud.us.core.DPRecorder
import com.r_dp.RDPConst
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.func.firebase.FBUsageCollector
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import java.util.UUID

class DataPointCollector private constructor() {
    companion object {
        @Volatile
        private var sIns: DataPointCollector? = null

        /**
         * Built eagerly when the companion is first loaded, and building it runs the init block
         * below.
         */
        val INSTANCE: DataPointCollector = sIns ?: synchronized(this) {
            sIns ?: DataPointCollector().also { sIns = it }
        }
        /**
         * Read on every dpRecord call. It throws IllegalArgumentException when the account has no
         * dp settings or dp_type is null, so paths that send with the default type fail at that
         * point.
         */
        val dpType: String
            get() = wwkk.account().dp?.dp_type ?: throw IllegalArgumentException(
                StringFog.decrypt("")
            )

        /**
         * Usage and Firebase default to on and AppsFlyer to off. These plain fields are read on
         * every record call, so a change applies to the next event.
         */
        private var sUsageLogEnable = true

        private var sFirebaseLogEnable = true

        private var sAppsFlyerLogEnable = false
        fun setFirebaseLogEnable(enable: Boolean) {
            sFirebaseLogEnable = enable
        }

        fun setAppsFlyerLogEnable(enable: Boolean) {
            sAppsFlyerLogEnable = enable
        }

        fun setUsageLogEnable(enable: Boolean) {
            sUsageLogEnable = enable
        }
    }


    init {
        DPRecorder.initialize(WKDPConfig())
    }

    fun record(event: String, value: Boolean) {
        record(event, value.toString())
    }

    fun record(event: String, value: Int) {
        record(event, value.toString())
    }

    fun record(event: String, value: Long) {
        record(event, value.toString())
    }

    fun record(event: String, value: Float) {
        record(event, value.toString())
    }

    fun record(event: String, value: Double) {
        record(event, value.toString())
    }

    /**
     * Each enabled sink builds its own fresh map from value, so the sends share no entries.
     * Nothing here catches errors, so an exception from one sink (for example dpType throwing)
     * stops the sinks after it.
     */
    fun record(event: String, value: String) {
        if (sUsageLogEnable) {
            dpRecord(event, value)
        }

        if (sFirebaseLogEnable) {
            firebaseRecord(event, value)
        }

        if (sAppsFlyerLogEnable) {
            appsFlyerRecord(event, value)
        }
    }

    /**
     * The same caller map goes to every sink, and putAdditionalValue changes it in place. With
     * usage and Firebase both on, the map is filled twice, and the second pass, including a new
     * UUID, replaces the first. AppsFlyer then gets the already filled map.
     */
    fun record(event: String, valueMap: MutableMap<String, Any>) {
        if (sUsageLogEnable) {
            dpRecord(event, valueMap)
        }

        if (sFirebaseLogEnable) {
            firebaseRecord(event, valueMap)
        }

        if (sAppsFlyerLogEnable) {
            appsFlyerRecord(event, valueMap)
        }
    }

    fun recordByType(eventType: String, event: String, value: Boolean) {
        recordByType(eventType, event, value.toString())
    }

    fun recordByType(eventType: String, event: String, value: Int) {
        recordByType(eventType, event, value.toString())
    }

    fun recordByType(eventType: String, event: String, value: Long) {
        recordByType(eventType, event, value.toString())

    }

    fun recordByType(eventType: String, event: String, value: Float) {
        recordByType(eventType, event, value.toString())

    }

    fun recordByType(eventType: String, event: String, value: Double) {
        recordByType(eventType, event, value.toString())
    }

    /**
     * Uses the caller's eventType instead of dpType. It skips Firebase, AppsFlyer and every enable
     * flag, and any exception is printed and then dropped.
     */
    fun recordByType(eventType: String, event: String, value: String) {
        try {
            dpRecordByType(eventType, event, value)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun recordByType(eventType: String, event: String, valueMap: MutableMap<String, Any>) {
        try {
            dpRecordByType(eventType, event, valueMap)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun recordNoFireBase(event: String, value: Int) {
        recordNoFireBase(event, value.toString())
    }

    fun recordNoFireBase(event: String, value: Long) {
        recordNoFireBase(event, value.toString())
    }

    fun recordNoFireBase(event: String, value: Float) {
        recordNoFireBase(event, value.toString())
    }

    fun recordNoFireBase(event: String, value: Double) {
        recordNoFireBase(event, value.toString())
    }

    fun recordNoFireBase(event: String, value: Boolean) {
        recordNoFireBase(event, value.toString())
    }

    /**
     * Goes straight to DPRecorder with dpType, whatever sUsageLogEnable says, and without the
     * try/catch that recordByType uses.
     */
    fun recordNoFireBase(event: String, value: String) {
        dpRecord(event, value)
    }

    fun recordNoFireBase(event: String, valueMap: MutableMap<String, Any>) {
        dpRecord(event, valueMap)
    }

    /**
     * The usage record gets the whole map, while Firebase and AppsFlyer get only a fixed decoded
     * value. The dpRecord call sits outside the try, so its exceptions reach the caller.
     */
    fun recordForR(globalPrefix: String, additionInfoMap: MutableMap<String, Any>) {
        if (sUsageLogEnable) {
            dpRecord(globalPrefix, additionInfoMap)
        }
        try {
            // The ad space is folded into the event name. For example, prefix "reward" with ad
            // space "home" gives "reward", the decoded separator, then "home". A missing ad space
            // appends the text "null" through Kotlin string concatenation.
            val firebaseEvent = globalPrefix + StringFog.decrypt("") + additionInfoMap[RDPConst.R_DP_ADSPACE]
            if (sFirebaseLogEnable) {
                firebaseRecord(firebaseEvent, StringFog.decrypt(""))
            }

            if (sAppsFlyerLogEnable) {
                appsFlyerRecord(globalPrefix, StringFog.decrypt(""))
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun dpRecord(event: String, value: MutableMap<String, Any>) {
        putAdditionalValue(value)
        DPRecorder.record(dpType, event, value)
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + event + " " + value)
    }

    private fun dpRecordByType(eventType: String, event: String, value: String) {
        val valueMap = HashMap<String, Any>()
        valueMap[StringFog.decrypt("")] = value
        putAdditionalValue(valueMap)
        DPRecorder.record(eventType, event, valueMap)
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + eventType + " " + event + " " + valueMap)
    }

    private fun dpRecordByType(eventType: String, event: String, value: MutableMap<String, Any>) {
        putAdditionalValue(value)
        DPRecorder.record(eventType, event, value)
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + eventType + " " + event + " " + value)
    }

    private fun dpRecord(event: String, value: String) {
        val valueMap = HashMap<String, Any>()
        valueMap[StringFog.decrypt("")] = value
        putAdditionalValue(valueMap)
        DPRecorder.record(dpType, event, valueMap)
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + event + " " + valueMap)
    }

    /**
     * Changes the given map in place, and fixed keys are overwritten on each call. The AppsFlyer
     * URL is written only when it is non-null and non-empty, so an older URL entry in a reused map
     * stays in that case.
     */
    private fun putAdditionalValue(value: MutableMap<String, Any>) {
        wwkk.appsflyer().afUrl?.let {
            if (it.isNotEmpty()) {
                value[StringFog.decrypt("")] = it
            }
        }
        value[StringFog.decrypt("")] = wwkk.token.orEmpty()
        value[StringFog.decrypt("")] = wwkk.tracer().getAppSessionId()
        value[StringFog.decrypt("")] = wwkk.tracer().getPageSessionId()
        value[StringFog.decrypt("")] = "${Utils.getVersionCode(wwkk.app().applicationContext)}"
        value[StringFog.decrypt("")] = if (wwkk.isDebug) StringFog.decrypt("") else StringFog.decrypt("")
        value[StringFog.decrypt("")] = wwkk.account().pkg.orEmpty()
        value[StringFog.decrypt("")] = "${Build.VERSION.SDK_INT}"
        value[StringFog.decrypt("")] = UUID.randomUUID().toString()
        // 若缺少gesture id，从Tracer补充gesture id和page id
        if (!value.containsKey(StringFog.decrypt("")) && Tracer.isInitialized()) {
            // If the caller already set the gesture id key, neither entry is written, so any page
            // id the caller gave is kept.
            value[StringFog.decrypt("")] = Tracer.getInstance().peekGesId().toString()
            value[StringFog.decrypt("")] = Tracer.getInstance().peekPageId() ?: StringFog.decrypt("")
        }

    }

    fun send() {
        DPRecorder.send(true)
    }

    fun firebaseRecord(event: String, value: String) {
        val valueMap = HashMap<String, Any>()
        valueMap[StringFog.decrypt("")] = value
        putAdditionalValue(valueMap)
        FBUsageCollector.getInstance(wwkk.app().applicationContext).record(event, valueMap)
    }

    fun firebaseRecord(event: String, valueMap: MutableMap<String, Any>) {
        putAdditionalValue(valueMap)
        FBUsageCollector.getInstance(wwkk.app().applicationContext).record(event, valueMap)
    }

    fun appsFlyerRecord(event: String, value: String) {
        val valueMap = HashMap<String, Any>()
        valueMap[StringFog.decrypt("")] = value
        appsFlyerRecord(event, valueMap)
    }

    /**
     * Logs the event and forwards the map, which may be null, to AppsFlyer without calling
     * putAdditionalValue. Only context already added by an earlier sink is included.
     */
    fun appsFlyerRecord(event: String, valueMap: Map<String, Any>?) {
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + event + " " + valueMap)
        AppsFlyerLib.getInstance().trackEvent(wwkk.app(), event, valueMap)
    }
}

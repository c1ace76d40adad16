/*
 * Routes analytics calls to several back ends and runs a throttled activation report. The plain
 * record, recordByType, recordNoFireBase, Appsflyer and Firebase methods forward to the shared
 * DataPointCollector. The trigger page-view method copies the caller's map, adds two fixed entries
 * and hands it to Fluyt's R data collector. The ad methods add the same two entries and pass the
 * map to RDPHelper when its assist is set, then mirror the event to AutoTrack. init sets up
 * DPRecorder before anything is sent, and registerInstance creates the single instance and
 * publishes it through wwkk.Ext. Activation state lives in companion flags shared with
 * RdauActiveResultListener, and success times in SharePreUtils limit reports to one per five
 * minutes.
 */
package com.dorvitec.business.func.record.dp

import com.android.fluyt.sdk.Fluyt
import com.valtarel.tracker.tracer.AutoTrack
import com.cloud.sdk.active.ActiveStatistic
import com.cloud.sdk.active.IActiveResultListener
import com.cloud.us.core.DPRecorder
import com.nip.i.Pas
import com.r_dp.RDPHelper
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk
import kotlin.math.abs

/**
 * @Package:        com.dorvitec.business.func.record.dp
 * @ClassName:      DPManagerImpl
 */

class DPManagerImpl private constructor() : DPManager {

    /**
     * The companion flag makes repeat calls after a successful start do nothing. An
     * IllegalArgumentException from DPRecorder.initialize is swallowed and leaves the flag false,
     * so a later call tries again.
     */
    override fun init() {
        if (isInitCompleted) return
        try {
            DPRecorder.initialize(WKDPConfig())
            isInitCompleted = true
            // send runs only on the success path, right after the flag is set.
            send()
        } catch (e: IllegalArgumentException) {}
    }

    override fun record(tag: String) {
        // A tag with no caller-supplied value is recorded by passing a fixed string as the value.
        DataPointCollector.INSTANCE.record(tag, StringFog.decrypt(""))
    }

    override fun record(tag: String, value: Boolean) {
        DataPointCollector.INSTANCE.record(tag, value)
    }

    override fun record(tag: String, params: Map<String, Any>) {
        // toMutableMap builds a new map, so the collector gets its own mutable copy rather than
        // the caller's map.
        DataPointCollector.INSTANCE.record(tag, params.toMutableMap())
    }

    override fun record(tag: String, value: Int) {
        DataPointCollector.INSTANCE.record(tag, value)
    }

    override fun record(tag: String, value: Long) {
        DataPointCollector.INSTANCE.record(tag, value)
    }

    override fun record(tag: String, value: Float) {
        DataPointCollector.INSTANCE.record(tag, value)
    }

    override fun record(tag: String, value: Double) {
        DataPointCollector.INSTANCE.record(tag, value)
    }

    override fun record(tag: String, value: String) {
        DataPointCollector.INSTANCE.record(tag, value)
    }

    /**
     * The recordByType overloads add a type argument and otherwise mirror the record overloads one
     * to one.
     */
    override fun recordByType(type: String, tag: String, value: Boolean) {
        DataPointCollector.INSTANCE.recordByType(type, tag, value)
    }

    override fun recordByType(type: String, tag: String, params: Map<String, Any>) {
        DataPointCollector.INSTANCE.recordByType(type, tag, params.toMutableMap())
    }

    override fun recordByType(type: String, tag: String, value: Int) {
        DataPointCollector.INSTANCE.recordByType(type, tag, value)
    }

    override fun recordByType(type: String, tag: String, value: Long) {
        DataPointCollector.INSTANCE.recordByType(type, tag, value)
    }

    override fun recordByType(type: String, tag: String, value: Float) {
        DataPointCollector.INSTANCE.recordByType(type, tag, value)
    }

    override fun recordByType(type: String, tag: String, value: Double) {
        DataPointCollector.INSTANCE.recordByType(type, tag, value)
    }

    override fun recordByType(type: String, tag: String, value: String) {
        DataPointCollector.INSTANCE.recordByType(type, tag, value)
    }

    /**
     * These forward to the collector method of the same name; which back ends receive the point is
     * decided inside DataPointCollector.
     */
    override fun recordNoFireBase(tag: String, value: Boolean) {
        DataPointCollector.INSTANCE.recordNoFireBase(tag, value)
    }

    override fun recordNoFireBase(tag: String, params: Map<String, Any>) {
        DataPointCollector.INSTANCE.recordNoFireBase(tag, params.toMutableMap())
    }

    override fun recordNoFireBase(tag: String, value: Int) {
        DataPointCollector.INSTANCE.recordNoFireBase(tag, value)
    }

    override fun recordNoFireBase(tag: String, value: Long) {
        DataPointCollector.INSTANCE.recordNoFireBase(tag, value)
    }

    override fun recordNoFireBase(tag: String, value: Float) {
        DataPointCollector.INSTANCE.recordNoFireBase(tag, value)
    }

    override fun recordNoFireBase(tag: String, value: Double) {
        DataPointCollector.INSTANCE.recordNoFireBase(tag, value)
    }

    override fun recordNoFireBase(tag: String, value: String) {
        DataPointCollector.INSTANCE.recordNoFireBase(tag, value)
    }

    override fun recordForR(event: String, eventValue: Map<String, Any>) {
        DataPointCollector.INSTANCE.recordForR(event, eventValue.toMutableMap())
    }

    override fun recordTriggerPV(pageType: Int, triggerType: Int) {
        // Convenience form that passes an empty parameter map.
        recordTriggerPV(pageType, HashMap(), triggerType)
    }

    override fun recordTriggerPV(pageType: Int, params: Map<String, Any>, triggerType: Int) {
        // Working on a copy means the fixed entries added below never change the caller's map. If
        // params already holds either key, the fixed value replaces it.
        val eventValue = params.toMutableMap()
        eventValue.put(StringFog.decrypt(""), 713)
        eventValue.put(StringFog.decrypt(""), StringFog.decrypt(""))
        // The safe call drops the event silently when Fluyt returns no R data collector.
        Fluyt.getRDataCollector()?.recordTriggerPV(pageType, eventValue, triggerType)
    }

    override fun recordADFeaturePv(featureId: Int) {
        recordADFeaturePv(featureId, HashMap())
    }

    override fun recordADFeaturePv(featureId: Int, params: Map<String, Any>) {
        val eventValue = params.toMutableMap()
        // Without an RDPHelper assist the whole map is discarded and no RDP event is sent. In the
        // other ad methods the AutoTrack call after this block still runs.
        if (RDPHelper.sRDPAssist != null) {
            eventValue.put(StringFog.decrypt(""), 713)
            eventValue.put(StringFog.decrypt(""), StringFog.decrypt(""))
            RDPHelper.getInstance()?.recordAdFeaturePV(featureId, eventValue)
        }
    }

    override fun recordADShouldShow(adType: Int, source: String?) {
        recordADShouldShow(adType, HashMap(), source)
    }

    override fun recordADShouldShow(adType: Int, params: Map<String, Any>, detail: String?) {
        val eventValue = params.toMutableMap()
        if (RDPHelper.sRDPAssist != null) {
            eventValue.put(StringFog.decrypt(""), 713)
            eventValue.put(StringFog.decrypt(""), StringFog.decrypt(""))
            RDPHelper.getInstance()?.recordAdShouldShow(adType, eventValue)
        }
        // AutoTrack receives the ad type as a string, whether or not the RDP branch ran.
        AutoTrack.onADEvent(Pas.Ad.AD_SHOULD_SHOW, adType.toString(), null, detail)
        // Only the non-unique should-show reports to armadaManager; recordADShouldShowUnique does
        // not.
        wwkk.fluyt().armadaManager.recordShouldShow(adType)
    }

    override fun recordADShouldShowUnique(adType: Int, source: String?) {
        recordADShouldShowUnique(adType, HashMap(), source)
    }

    override fun recordADShouldShowUnique(adType: Int, params: Map<String, Any>, detail : String?) {
        val eventValue = params.toMutableMap()
        if (RDPHelper.sRDPAssist != null) {
            eventValue.put(StringFog.decrypt(""), 713)
            eventValue.put(StringFog.decrypt(""), StringFog.decrypt(""))
            RDPHelper.getInstance()?.recordAdShouldShowUnique(adType, eventValue)
        }
        // This sends the same AD_SHOULD_SHOW AutoTrack event as recordADShouldShow, so AutoTrack
        // cannot tell unique and repeated should-shows apart.
        AutoTrack.onADEvent(Pas.Ad.AD_SHOULD_SHOW, adType.toString(), null, detail)
    }

    override fun recordADShown(adType: Int,source: String?, more: String?) {
        recordADShown(adType, HashMap(), source,  more)
    }

    override fun recordADShown(adType: Int, params: Map<String, Any>,source: String?, more: String?) {
        val eventValue = params.toMutableMap()
        if (RDPHelper.sRDPAssist != null) {
            eventValue.put(StringFog.decrypt(""), 713)
            eventValue.put(StringFog.decrypt(""), StringFog.decrypt(""))
            RDPHelper.getInstance()?.recordAdShown(adType, eventValue)
        }
        // more goes in the third argument and source in the fourth; the should-show and load-fail
        // calls pass null as the third.
        AutoTrack.onADEvent(Pas.Ad.AD_SHOWN, adType.toString(), more, source)
    }

    override fun recordADShownUnique(adType: Int,source: String?, more: String?) {
        recordADShownUnique(adType, HashMap(), source,  more)
    }

    override fun recordADShownUnique(adType: Int, params: Map<String, Any>,source: String?, more: String?) {
        val eventValue = params.toMutableMap()
        if (RDPHelper.sRDPAssist != null) {
            eventValue.put(StringFog.decrypt(""), 713)
            eventValue.put(StringFog.decrypt(""), StringFog.decrypt(""))
            RDPHelper.getInstance()?.recordAdShownUnique(adType, eventValue)
        }
        // This is the same AutoTrack event as recordADShown, so only the RDP call tells unique
        // shows apart.
        AutoTrack.onADEvent(Pas.Ad.AD_SHOWN, adType.toString(), more, source)
    }

    override fun recordADLoadFail(adType: Int,source: String?) {
        recordADLoadFail(adType, HashMap(), source)
    }

    override fun recordADLoadFail(adType: Int, params: Map<String, Any>, source: String?) {
        val eventValue = params.toMutableMap()
        if (RDPHelper.sRDPAssist != null) {
            eventValue.put(StringFog.decrypt(""), 713)
            eventValue.put(StringFog.decrypt(""), StringFog.decrypt(""))
            RDPHelper.getInstance()?.recordAdLoadFail(adType, eventValue)
        }
        AutoTrack.onADEvent(Pas.Ad.AD_LOAD_FAIL, adType.toString(), null, source)
    }

    override fun recordADClick(adType: Int, source: String?, more: String?) {
        recordADClick(adType, HashMap(), source,  more)
    }

    override fun recordADClick(adType: Int, params: Map<String, Any>, source: String?, more: String?) {
        val eventValue = params.toMutableMap()
        if (RDPHelper.sRDPAssist != null) {
            eventValue.put(StringFog.decrypt(""), 713)
            eventValue.put(StringFog.decrypt(""), StringFog.decrypt(""))
            RDPHelper.getInstance()?.recordAdClick(adType, eventValue)
        }
        AutoTrack.onADEvent(Pas.Ad.AD_CLICK, adType.toString(), more, source)
    }

    override fun recordADClose(adType: Int,source: String?, more: String?) {
        recordADClose(adType, HashMap(), source,  more)
    }

    override fun recordADClose(adType: Int, params: Map<String, Any>, source: String?, more: String?) {
        val eventValue = params.toMutableMap()
        if (RDPHelper.sRDPAssist != null) {
            eventValue.put(StringFog.decrypt(""), 713)
            eventValue.put(StringFog.decrypt(""), StringFog.decrypt(""))
            RDPHelper.getInstance()?.recordAdClose(adType, eventValue)
        }
        AutoTrack.onADEvent(Pas.Ad.AD_CLOSE, adType.toString(), more, source)
    }

    override fun send() {
        DataPointCollector.INSTANCE.send()
    }

    override fun openActiveRecord() {
        // A call while a request is in flight only clears the flag and returns. The next call can
        // then start a fresh request, so the flag acts as a toggle rather than a strict lock.
        if (isActiveRequesting) {
            isActiveRequesting = false
            return
        }
        //激活
        val timestamp = SharePreUtils.getInstance().getLong(KEY_LAST_ACTIVE_TIME, 0)
        // abs also blocks when the stored time lies in the future. For example, stored 1,000,000
        // and now 900,000 gives 100,000 ms, which is under the 300,000 ms window, so the method
        // returns.
        if (abs(System.currentTimeMillis() - timestamp) < ACTIVE_THRESHOLD) {
            return
        }
        // Appsflyer activation runs each time the window has passed, before the in-flight flag is
        // set.
        wwkk.appsflyer().activate()
        isActiveRequesting = true
        val context = wwkk.app().applicationContext
        val activator = Activator.getInstance(context)
        // The listener is registered before the token check, so a token that arrives later still
        // triggers the report through tokenListener.
        activator.registerActivateListener(tokenListener)
        val gotToken = TokenProvider.checkToken(wwkk.app())
        // When a token is already present, the listener is removed and the report is sent
        // directly.
        if (gotToken) {
            activator.unregisterActivateListener(tokenListener)
            ActiveStatistic.report(activeInfo, activeListener)
        }
    }

    /**
     * This uses the same toggle and throttle as openActiveRecord, but with its own flag and time
     * key. The token argument is used only once TokenProvider reports a valid token.
     */
    override fun openRdauActiveRecord(token: String) {
        if (isRdauActiveRequesting) {
            isRdauActiveRequesting = false
            return
        }
        //激活
        val timestamp = SharePreUtils.getInstance().getLong(KEY_LAST_RDAU_ACTIVE_TIME, 0)
        if (abs(System.currentTimeMillis() - timestamp) < ACTIVE_THRESHOLD) {
            return
        }
        isRdauActiveRequesting = true
        val action = object : TokenProvider.TokenVaildActionCallBack {
            override fun onSuccess() {
                // The result goes to RdauActiveResultListener, which clears isRdauActiveRequesting
                // and stores the success time.
                RdauManager.openActiveRecord(token, RdauActiveResultListener())
            }
        }
        TokenProvider.tokenVaildAction(action)
    }

    override fun recordForAppsflyer(event: String, eventValues: Map<String, Any>?) {
        DataPointCollector.INSTANCE.appsFlyerRecord(event, eventValues)
    }

    override fun recordForAppsflyer(event: String) {
        recordForAppsflyer(event, null)
    }

    /**
     * The event-only form passes a fixed string as the value.
     */
    override fun recordFroFirebase(event: String) = recordForFirebase(event, StringFog.decrypt(""))

    override fun recordForFirebase(event: String, eventValue: String) {
        DataPointCollector.INSTANCE.firebaseRecord(event, eventValue)
    }

    override fun recordForFirebase(event: String, eventValue: Map<String, Any>) {
        DataPointCollector.INSTANCE.firebaseRecord(event, eventValue.toMutableMap())
    }

    companion object {

        /**
         * 300 * 1000 ms is five minutes, the minimum gap after a successful activation report.
         */
        val ACTIVE_THRESHOLD: Long = 300 * 1000L

        val KEY_LAST_ACTIVE_TIME: String = StringFog.decrypt("")

        val KEY_LAST_RDAU_ACTIVE_TIME: String = StringFog.decrypt("")

        /**
         * These flags live in the companion, so every caller of the single instance shares them.
         */
        private var isInitCompleted = false

        private var isActiveRequesting = false

        /**
         * It is internal so that RdauActiveResultListener can clear it when a result arrives.
         */
        internal var isRdauActiveRequesting = false

        @Volatile
        private var instance: DPManagerImpl? = null

        /**
         * This reports once Activator delivers a token. The token argument is ignored, because the
         * report reads its data from activeInfo.
         */
        private val tokenListener = object : Activator.OnTokenAvailable {
            override fun onTokenAvailable(token: String) {
                ActiveStatistic.report(activeInfo, activeListener)
            }
        }

        private val activeListener = object : IActiveResultListener {
            override fun onActiveResult(result: Int, respData: String?) {
                // The flag is cleared first, so the next openActiveRecord can start a new request
                // whatever the result.
                isActiveRequesting = false
                when (result) {
                    // Only result 0 stores the time, so after a failure the next call is not held
                    // back by the window.
                    0 -> {
                        wwkk.log(StringFog.decrypt(""))
                        SharePreUtils.getInstance().putLong(KEY_LAST_ACTIVE_TIME, System.currentTimeMillis())
                    }
                    // Result 1 re-runs the token check unless Activator is already activating. Any
                    // other code only clears the flag.
                    1 -> {//token错误
                        val context = wwkk.app().applicationContext
                        val isActivating = Activator.getInstance(context).isActivating
                        if (!isActivating) {
                            TokenProvider.checkToken(wwkk.app())
                        }
                    }
                }
            }
        }

        /**
         * The same object is used by the direct report in openActiveRecord and by the report from
         * tokenListener.
         */
        internal val activeInfo = ActiveInfoImpl()

        /**
         * Double-checked creation under the companion lock, with a volatile field, leaves
         * concurrent callers with one instance. Every call, even after creation, registers that
         * instance with wwkk.Ext again.
         */
        fun registerInstance() {
            if (instance == null) {
                synchronized(this) {
                    instance = instance ?: DPManagerImpl()
                }
            }
            wwkk.Ext.setDPManager(instance!!)
        }
    }

    override fun doTest() { }
}

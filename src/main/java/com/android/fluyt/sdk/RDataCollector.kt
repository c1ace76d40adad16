/*
 * Gives each ad-funnel step to RDPHelper through one shared inline helper, then tells every
 * registered observable. A trigger point does not go through RDPHelper: it is recorded through
 * rdpAssist, with the space and the trigger point added to its params. Both paths end in
 * FluytDataCollector, so every data point is also counted by the hour. Observables only ever
 * receive the caller's original params.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IRDataCollector
import com.r_dp.RDPConst
import com.r_dp.RDPHelper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The ad-funnel data points: each step through RDPHelper, a trigger point straight to the
 * assist; every one is also handed to the registered observables.
 */
class RDataCollector(private val rdpAssist: RDPAssist) : IRDataCollector {

    /** Hears each data point with its space. */
    interface RDataObservable {
        /**
         * No trigger point is passed, only the space and the caller's params.
         */
        fun onTriggerPV(space: Int, params: Map<String, Any>)
        fun onAdFeaturePV(space: Int, params: Map<String, Any>)
        fun onAdShouldShow(space: Int, params: Map<String, Any>)
        fun onAdClose(space: Int, params: Map<String, Any>)
        fun onAdShown(space: Int, params: Map<String, Any>)
        fun onAdClick(space: Int, params: Map<String, Any>)
        fun onAdLoadFail(space: Int, params: Map<String, Any>)
        fun onAdShouldShowUnique(space: Int, params: Map<String, Any>)
        fun onAdShownUnique(space: Int, params: Map<String, Any>)
    }

    /**
     * Copy-on-write, so a registration made during a dispatch neither throws nor joins that
     * dispatch. This class only adds to the list.
     */
    private val observables = CopyOnWriteArrayList<RDataObservable>()

    /**
     * The same observable registered twice is called twice for each event.
     */
    fun registerRDataObservable(observable: RDataObservable) {
        observables.add(observable)
    }

    /**
     * Inline, so the function references passed to it become direct calls.
     */
    private inline fun record(
        space: Int,
        params: Map<String, Any>,
        step: RDPHelper.(Int, MutableMap<String, Any>) -> Unit,
        event: RDataObservable.(Int, Map<String, Any>) -> Unit
    ) {
        // RDPHelper gets a mutable copy of the params. Changes it makes reach neither the caller's
        // map nor the observables.
        RDPHelper.getInstance().step(space, HashMap(params))
        // Observables are called after RDPHelper, in the order they were registered.
        observables.forEach { it.event(space, params) }
    }

    /**
     * Each overload without params forwards an empty map, so observables always receive a map.
     */
    override fun recordAdFeaturePV(space: Int) = recordAdFeaturePV(space, emptyMap())

    override fun recordAdFeaturePV(space: Int, params: Map<String, Any>) =
        record(space, params, RDPHelper::recordAdFeaturePV, RDataObservable::onAdFeaturePV)

    override fun recordAdShouldShow(space: Int) = recordAdShouldShow(space, emptyMap())

    override fun recordAdShouldShow(space: Int, params: Map<String, Any>) =
        record(space, params, RDPHelper::recordAdShouldShow, RDataObservable::onAdShouldShow)

    override fun recordAdShouldShowUnique(space: Int) = recordAdShouldShowUnique(space, emptyMap())

    override fun recordAdShouldShowUnique(space: Int, params: Map<String, Any>) =
        record(space, params, RDPHelper::recordAdShouldShowUnique, RDataObservable::onAdShouldShowUnique)

    override fun recordAdShown(space: Int) = recordAdShown(space, emptyMap())

    override fun recordAdShown(space: Int, params: Map<String, Any>) =
        record(space, params, RDPHelper::recordAdShown, RDataObservable::onAdShown)

    override fun recordAdShownUnique(space: Int) = recordAdShownUnique(space, emptyMap())

    override fun recordAdShownUnique(space: Int, params: Map<String, Any>) =
        record(space, params, RDPHelper::recordAdShownUnique, RDataObservable::onAdShownUnique)

    override fun recordAdClick(space: Int) = recordAdClick(space, emptyMap())

    override fun recordAdClick(space: Int, params: Map<String, Any>) =
        record(space, params, RDPHelper::recordAdClick, RDataObservable::onAdClick)

    override fun recordAdClose(space: Int) = recordAdClose(space, emptyMap())

    override fun recordAdClose(space: Int, params: Map<String, Any>) =
        record(space, params, RDPHelper::recordAdClose, RDataObservable::onAdClose)

    override fun recordAdLoadFail(space: Int) = recordAdLoadFail(space, emptyMap())

    override fun recordAdLoadFail(space: Int, params: Map<String, Any>) =
        record(space, params, RDPHelper::recordAdLoadFail, RDataObservable::onAdLoadFail)

    override fun recordTriggerPV(space: Int, triggerPoint: Int) = recordTriggerPV(space, emptyMap(), triggerPoint)

    /**
     * The space is put in under RDPConst.R_DP_ADSPACE.
     */
    override fun recordTriggerPV(space: Int, params: Map<String, Any>, triggerPoint: Int) {
        val values = HashMap(params)
        // Both keys are put in after the copy, so they overwrite keys of the same name in params.
        // For example, params {trigger_point=9} with triggerPoint 3 records 3.
        values[RDPConst.R_DP_ADSPACE] = space
        values[KEY_TRIGGER_POINT] = triggerPoint
        // Sent as r_trigger_pv through rdpAssist, which passes it to FluytDataCollector.
        rdpAssist.record(EVENT_TRIGGER_PV, values)
        // Observables get the caller's params, without the added space and trigger point.
        observables.forEach { it.onTriggerPV(space, params) }
    }

    companion object {
        const val EVENT_TRIGGER_PV = "r_trigger_pv"
        const val KEY_TRIGGER_POINT = "trigger_point"
    }
}

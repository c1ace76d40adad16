/*
 * Implements the data collector interface as a sink. Each recording method, with or without a
 * params map, returns without storing or forwarding anything, so any space, params or trigger
 * point is accepted and has no effect.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IRDataCollector

/**
 * Keeps no state, so any number of instances behave alike and calls may arrive in any order.
 */
class EmptyRDataCollector : IRDataCollector {

    override fun recordAdFeaturePV(space: Int) {}

    override fun recordAdFeaturePV(space: Int, params: Map<String, Any>) {}

    override fun recordAdShouldShow(space: Int) {}

    override fun recordAdShouldShow(space: Int, params: Map<String, Any>) {}

    override fun recordAdShouldShowUnique(space: Int) {}

    override fun recordAdShouldShowUnique(space: Int, params: Map<String, Any>) {}

    override fun recordAdShown(space: Int) {}

    override fun recordAdShown(space: Int, params: Map<String, Any>) {}

    override fun recordAdShownUnique(space: Int) {}

    override fun recordAdShownUnique(space: Int, params: Map<String, Any>) {}

    override fun recordAdClick(space: Int) {}

    override fun recordAdClick(space: Int, params: Map<String, Any>) {}

    override fun recordAdClose(space: Int) {}

    override fun recordAdClose(space: Int, params: Map<String, Any>) {}

    override fun recordAdLoadFail(space: Int) {}

    override fun recordAdLoadFail(space: Int, params: Map<String, Any>) {}

    /**
     * The trigger point is ignored along with the space and params.
     */
    override fun recordTriggerPV(space: Int, triggerPoint: Int) {}

    override fun recordTriggerPV(space: Int, params: Map<String, Any>, triggerPoint: Int) {}
}

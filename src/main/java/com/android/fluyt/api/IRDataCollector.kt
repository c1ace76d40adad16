/*
 * Declares one data point for each ad-funnel step of an ad space, and the trigger-point data
 * point. Each step comes as a pair of overloads, with and without params.
 */
package com.android.fluyt.api

/**
 * The ad-funnel ("R") data points of an ad space: each step with the space, and the trigger
 * points that offer an ad.
 */
interface IRDataCollector {

    /**
     * In RDataCollector, each overload without params records with an empty map.
     */
    fun recordAdFeaturePV(space: Int)

    fun recordAdFeaturePV(space: Int, params: Map<String, Any>)

    fun recordAdShouldShow(space: Int)

    fun recordAdShouldShow(space: Int, params: Map<String, Any>)

    /**
     * The Unique variants are separate steps with their own RDPHelper calls and observable events.
     */
    fun recordAdShouldShowUnique(space: Int)

    fun recordAdShouldShowUnique(space: Int, params: Map<String, Any>)

    fun recordAdShown(space: Int)

    fun recordAdShown(space: Int, params: Map<String, Any>)

    fun recordAdShownUnique(space: Int)

    fun recordAdShownUnique(space: Int, params: Map<String, Any>)

    fun recordAdClick(space: Int)

    fun recordAdClick(space: Int, params: Map<String, Any>)

    fun recordAdClose(space: Int)

    fun recordAdClose(space: Int, params: Map<String, Any>)

    fun recordAdLoadFail(space: Int)

    fun recordAdLoadFail(space: Int, params: Map<String, Any>)

    /**
     * RDataCollector adds triggerPoint to a copy of the params instead of handing it to RDPHelper.
     */
    fun recordTriggerPV(space: Int, triggerPoint: Int)

    fun recordTriggerPV(space: Int, params: Map<String, Any>, triggerPoint: Int)
}

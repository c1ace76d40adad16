/*
 * Supplies a test configuration whose every setter discards its arguments. Auto-cache, serial
 * load, head bidding, image preload, default placement, group and click-region settings therefore
 * have no effect and may be called in any order.
 */
package com.android.fluyt.sdk

import com.gardavio.android.armada.api.ITestArmadaConfig
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.api.TestAutoCacheConfig

class EmptyTestArmadaConfig : ITestArmadaConfig {
    override fun setAutoCacheConfig(space: Int, info: TestAutoCacheConfig) {}

    override fun setSerialLoad(space: Int, isSerialLoad: Boolean) {}

    override fun enableAutoCache(space: Int, isEnable: Boolean) {}

    override fun enableHeadBidding(isEnable: Boolean) {}

    override fun skipConfigUpdating(isSkip: Boolean) {}

    override fun enableImagePreload(space: Int, isEnable: Boolean) {}

    override fun setDefaultPlacement(placementId: String, backUpId: String) {}

    /**
     * Accepts arrays of any length, including empty ones, because nothing reads title, probability
     * or the flags.
     */
    override fun addGroup(
        space: Int,
        title: Array<out String>,
        probability: DoubleArray,
        allocation: Int,
        startTime: Boolean,
        autoCacheEnabled: Boolean,
        headBiddingEnabled: Boolean
    ) {}

    override fun supportMultiClickRegion() {}

    /**
     * Both click-region overloads ignore their input, so passing an element list behaves the same
     * as passing none.
     */
    override fun supportMultiClickRegion(elements: MutableList<MtrVElm>) {}


}

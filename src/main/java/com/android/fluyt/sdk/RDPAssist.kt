/*
 * Sends RDPHelper's ad-funnel data points through FluytDataCollector, so they are counted by the
 * hour.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist

/** Where the ad-funnel data points of RDPHelper go: Fluyt's data points. */
class RDPAssist(assist: IFluytAssist, private val collector: FluytDataCollector) : com.r_dp.RDPAssist() {

    override fun record(event: String, params: MutableMap<String, Any>) {
        collector.record(event, params)
    }
}

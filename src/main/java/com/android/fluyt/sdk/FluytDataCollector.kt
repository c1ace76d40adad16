/*
 * The single path for Fluyt's and armada's data points. It passes them on to the host, with or
 * without hourly counting.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist

/** Records the data points of Fluyt and armada through the host's assist, counted by the hour. */
class FluytDataCollector(private val assist: IFluytAssist) {

    private var hourDP: HourlyDP? = null

    fun setHourDP(hourDP: HourlyDP) {
        this.hourDP = hourDP
    }

    fun record(event: String, params: Map<String, Any>) {
        // Until setHourDP is called, events go straight to the assist and are not counted.
        hourDP?.record(assist, event, params) ?: assist.record(event, params)
    }
}

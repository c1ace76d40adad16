/*
 * Delegates every IFluytAssist call to base, except record, which can be counted by the hour.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist

/** The host's assist as Fluyt uses it: its data points are also counted by the hour. */
class FluytAssistWrapper(private val base: IFluytAssist) : IFluytAssist by base {

    private var hourDP: HourlyDP? = null

    fun setHourDP(hourDP: HourlyDP) {
        this.hourDP = hourDP
    }

    override fun record(event: String, params: Map<String, Any>) {
        // HourlyDP records through base and not through this wrapper, so the event is not counted
        // twice.
        hourDP?.record(base, event, params) ?: base.record(event, params)
    }
}

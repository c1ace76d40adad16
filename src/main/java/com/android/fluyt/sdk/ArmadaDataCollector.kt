/*
 * Passes armada's events on to FluytDataCollector, so they are counted by the hour like Fluyt's
 * own. Internal data is dropped whenever the host reports that optional usage is off.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist
import com.gardavio.android.armada.api.IArmadaDataCollector

/**
 * Armada's events, recorded as Fluyt's data points; its internal diagnostics only where the user
 * allows optional usage data.
 */
class ArmadaDataCollector(
    private val assist: IFluytAssist,
    private val collector: FluytDataCollector
) : IArmadaDataCollector {

    override fun recordData(event: String, data: Map<String, *>) {
        collector.record(event, withValues(data))
    }

    override fun recordInternalData(event: String, data: Map<String, *>) {
        if (assist.optionalUsageEnabled()) {
            collector.record(event, withValues(data))
        }
    }

    /**
     * Drops the entries whose value is null, because record takes only non-null values. For
     * example, {a=1, b=null} becomes {a=1}.
     */
    private fun withValues(data: Map<String, *>): Map<String, Any> =
        data.entries.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
}

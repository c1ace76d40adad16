/*
 * Sends one internal-data event per call, and only when a data collector is set.
 */
package com.gardavio.android.armada.impl

import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * Reports the HTML ads of a network when their material is destroyed: the network, the material's
 * type and its request, as internal data.
 */
object HtmlMaterialTracker {

    const val EVENT = "html_material"

    @JvmStatic
    fun track(material: MaterialImpl, html: Any?) {
        val data = HashMap<String, Any>()
        data["ssp"] = material.sspId
        data["type"] = material.materialType
        // The map takes no null, so a missing search id is sent as an empty string.
        data["search_id"] = material.searchId ?: ""
        // Only whether html was given is sent, not its content.
        data["has_html"] = html != null
        ArmadaManager.sDataCollect?.recordInternalData(EVENT, data)
    }
}

/*
 * Requests at most one material from the base cache controller and returns it as a BasicMaterial,
 * or null when none is available.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.gardavio.android.armada.core.BasicMaterial
import com.gardavio.android.armada.utility.ArmadaLog
import com.torrevio.slice.cut.asmr.StringFog

class InterstitialAdsSource(adSession: AdSession) : MaterialCacheController(adSession) {

    fun postLoad(context: Context): BasicMaterial? {
        if (ArmadaManager.sDebugMode) {
            ArmadaLog.instance.infoFor(adConfig, StringFog.decrypt(""))
        }
        val result = super.collectMaterials(context, 1)
        return if (result.isNotEmpty()) {
            // The unchecked cast throws ClassCastException if the first material is not a
            // BasicMaterial.
            result[0] as BasicMaterial
        } else {
            null
        }
    }
}

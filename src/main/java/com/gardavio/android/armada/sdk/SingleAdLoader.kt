/*
 * Loads one ad for a session by asking the inherited cache controller for at most one material.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.gardavio.android.armada.core.StandardMaterial
import com.gardavio.android.armada.utility.ArmadaLog
import com.torrevio.slice.cut.asmr.StringFog

class SingleAdLoader internal constructor(adSession: AdSession) : MaterialCacheController(adSession) {

    /**
     * 加载一条广告
     */
    fun postLoad(context: Context): StandardMaterial? {
        if (ArmadaManager.sDebugMode) {
            ArmadaLog.instance.infoFor(adConfig, StringFog.decrypt(""))
        }

        val list = super.collectMaterials(context, 1)
        // Null is returned when nothing is collected or the collected material isn't a
        // StandardMaterial.
        if (list.isNotEmpty()) {
            val material = list[0]
            if (material is StandardMaterial) {
                return material
            }
        }
        return null
    }
}

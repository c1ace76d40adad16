/*
 * Requests one material from the base cache controller and adapts it to a LooperMaterial.
 * Materials that already loop are returned as they are, and known single kinds are wrapped in
 * their looping counterparts. Any other kind, or an empty result, gives null.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.gardavio.android.armada.core.EmbeddedLooperMaterial
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.core.ArmadaStripMaterial
import com.gardavio.android.armada.core.LooperMaterial
import com.gardavio.android.armada.core.PopupStripMaterial
import com.gardavio.android.armada.core.StandardLooperMaterial
import com.gardavio.android.armada.core.StandardMaterial
import com.gardavio.android.armada.utility.ArmadaLog
import com.torrevio.slice.cut.asmr.StringFog

class NativeAdsSource(adSession: AdSession) : MaterialCacheController(adSession) {
    fun postLoad(context: Context): LooperMaterial? {
        if (ArmadaManager.sDebugMode) {
            ArmadaLog.instance.infoFor(adConfig, StringFog.decrypt(""))
        }
        val result = super.collectMaterials(context, 1)
        if (result.isNotEmpty()) {
            // 非循环类型的素材包装成对应的循环素材
            when (val mtr = result[0]) {
                is LooperMaterial -> return mtr
                is EmbeddedMaterialAd -> return EmbeddedLooperMaterial(mtr)
                is ArmadaStripMaterial -> return PopupStripMaterial(mtr)
                is StandardMaterial -> return StandardLooperMaterial(mtr)
                else -> return null
            }
        }
        // Reached only when the controller returned no materials.
        return null
    }
}

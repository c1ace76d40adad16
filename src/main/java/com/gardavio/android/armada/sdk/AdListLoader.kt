/*
 * Loads a batch of ads for a session through the inherited cache controller and hands them back as
 * EmbeddedMaterialAd items. loadAds asks collectMaterials for up to the limit, keeps materials
 * that already are EmbeddedMaterialAd, wraps strip materials, and drops any other kind. When a
 * config arrives, onConfigLoaded settles one image-preload flag and passes it to each held
 * material that is a DedupLoader.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.gardavio.android.armada.core.ArmadaStripMaterial
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.core.StripMaterialWrapper
import com.gardavio.android.armada.http.AdConfig
import com.gardavio.android.armada.request.DedupLoader
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.TestArmadaConfig
import com.torrevio.slice.cut.asmr.StringFog

open class AdListLoader(adSession: AdSession) : MaterialCacheController(adSession) {

    override fun getLoadLimit(): Int =
        adConfig.loadLimit()

    override fun onConfigLoaded(currentConfig: AdConfig?) {

        // With a supported config updater, the test config decides from the config's preload
        // connections; otherwise a null config or unset preloadImage means no preloading.
        var preload = if (getConfigUpdater().isSupported()) {
            TestArmadaConfig.instance.isImagePreloadEnabled(adConfig.preloadConnections())
        } else {
            currentConfig?.preloadImage ?: false
        }
        for (material in materials) {
            if (material is DedupLoader) {
                material.dispatchLoadResult(preload)
            }
        }
    }

    @JvmOverloads
    fun loadAds(context: Context, limit: Int = getLoadLimit()): List<EmbeddedMaterialAd> {
        if (ArmadaManager.sDebugMode) {
            ArmadaLog.instance.infoFor(adConfig, StringFog.decrypt("") + limit + StringFog.decrypt(""))
        }

        val materialList = super.collectMaterials(context, limit)

        val resultList = ArrayList<EmbeddedMaterialAd>()

        // The order from collectMaterials is kept, and a material of neither type is skipped, so
        // the result can be shorter than limit.
        for (material in materialList) {
            if (material is EmbeddedMaterialAd) {
                resultList.add(material)
            } else if (material is ArmadaStripMaterial) {
                resultList.add(StripMaterialWrapper(material))
            }
        }

        return resultList
    }

}

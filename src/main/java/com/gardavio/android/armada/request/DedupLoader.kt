/*
 * Loader that wraps results in EmbeddedMaterialAd and skips any whose title matches one already
 * cached. addMaterial stamps each accepted ad with request metadata and preloads its images once
 * refill is enabled and the device is online or connected. It then records the ad with the
 * manager's collector and caches it, up to the session's maxCount.
 */
package com.gardavio.android.armada.request

import android.content.Context
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdSession
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.TimeUtils
import com.torrevio.slice.cut.asmr.StringFog

/**
 *  ADLoader that drops a material whose title is already in the cache.
 *
 */
class DedupLoader(adSession: AdSession, impl: LoadImpl, placementId: String?, loaderIndex: Int) :
    BaseAdLoader(adSession, impl, placementId, loaderIndex) {

    private val maxCount = adSession.maxCount
    /**
     * Starts false, so no images are preloaded until dispatchLoadResult(true) is called.
     */
    protected var refillEnabled = false

    override fun createMaterial(impl: MaterialImpl): BaseMaterial =
        EmbeddedMaterialAd(adSpec, impl, timeoutMillis, loaderIndex)

    override val maxCacheCount: Int = maxCount
    /**
     *  Dedup logic.
     */
    override fun addMaterial(impl: MaterialImpl): Boolean {
        // The wrapper is built before the dedup check because the title is read from it; on a
        // duplicate it is simply dropped.
        val ad = EmbeddedMaterialAd(adSpec, impl, timeoutMillis, loaderIndex)
        val title = ad.title
        /**
         * To check if dedup material.
         */
        if (null != title) {
            cache.forEach {
                // Each cached entry is cast to EmbeddedMaterialAd to compare titles; a match
                // destroys the new impl and returns false without caching anything.
                if (title == (it as EmbeddedMaterialAd).title) {
                    impl.destroy()
                    return false
                }
            }
        }

        ad.apply {
            requestTime = TimeUtils.now()
            validTimeMs = timeoutMillis
            loaderType = this@DedupLoader.loaderType
            tagValue = extraId
            requestType = this@DedupLoader.requestType
            extras = extraData
            loadImpl.requestMsg?.let {
                updateRequestState(it)
            }
        }

        if (isReadyToLoad(ArmadaManager.sHostContext)) {
            ad.preloadImages()
        }

        impl.searchId?.let {
            ad.setUniqueId(it)
        }

        // The record is added only when placementKey is set.
        placementKey?.let {
            ArmadaManager.getInstance().corpseCollector?.addRecord(
                adSpec.adId,
                it,
                ad.getUniqueId(),
                requestStartTime,
                ad.requestTime
            )
        }
        cache.add(ad)
        return true
    }

    fun dispatchLoadResult(result: Boolean) {
        refillEnabled = result
    }

    fun isReadyToLoad(context: Context?) =
        context != null && refillEnabled && (DeviceInfo.isOnline(context)
                || DeviceInfo.isConnected(context))

    override fun getRequestCount(): Int {
        var validCount = 0
        // Only the loader type whose name equals this string gets a count; every other type
        // returns 0 whatever the cache holds.
        if (StringFog.decrypt("") == loaderType.getTypeName()) {
            /**
             * Counts only the unexpired materials.
             */
            cache.forEach {
                if (!it.isExpired) {
                    validCount++
                }
            }
        }
        return validCount
    }
}

/*
 * Loader that caches at most one material, wrapped as StandardMaterial, and counts only unexpired
 * cached entries as its request count.
 */
package com.gardavio.android.armada.request

import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.core.StandardMaterial
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdSession

class StandardLoader(
    adSession: AdSession,
    impl: LoadImpl,
    placementId: String?,
    loaderIndex: Int
) : BaseAdLoader(
    adSession,
    impl,
    placementId,
    loaderIndex
) {

    override val maxCacheCount: Int = 1

    override fun createMaterial(impl: MaterialImpl): BaseMaterial =
        StandardMaterial(adSpec, impl, timeoutMillis, loaderIndex)

    /**
     * If the single cached entry has expired, this returns 0, the same as an empty cache.
     */
    override fun getRequestCount(): Int {
        var validCount = 0
        cache.forEach {
            if (!it.isExpired) {
                validCount++
            }
        }
        return validCount
    }
}

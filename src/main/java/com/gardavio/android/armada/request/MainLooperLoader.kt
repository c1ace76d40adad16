/*
 * Loader bound to the main looper that wraps each loaded material in LooperMaterial and keeps up
 * to the session's maxCount cached. Its request count is the number of unexpired cached entries.
 */
package com.gardavio.android.armada.request

import android.os.Looper
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.core.LooperMaterial
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdSession

class MainLooperLoader(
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
    /**
     * Read once from the session at construction; later changes to adSession.maxCount are not seen
     * here.
     */
    private val maxCount = adSession.maxCount

    override val maxCacheCount: Int = maxCount

    override val looper: Looper get() = Looper.getMainLooper()

    override fun createMaterial(impl: MaterialImpl): BaseMaterial =
        LooperMaterial(adSpec, impl, timeoutMillis, loaderIndex)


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

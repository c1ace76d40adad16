/*
 * Loader bound to the main looper that caches up to the session's maxCount materials as
 * ArmadaStripMaterial. Its request count is the number of unexpired cached entries. The doRequest,
 * onLoadSucceed and onLoadFailed overrides only call the base versions, so their behavior is the
 * base loader's.
 */
package com.gardavio.android.armada.request

import android.content.Context
import android.os.Looper
import com.gardavio.android.armada.core.ArmadaStripMaterial
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdSession

class MainLooperCallbackLoader(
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
    private val maxCount = adSession.maxCount

    override val maxCacheCount: Int = maxCount

    /**
     * Written as a getter, so Looper.getMainLooper() is read on each access rather than stored.
     */
    override val looper: Looper get() = Looper.getMainLooper()

    override fun doRequest(context: Context, timeout: Int, force: Boolean) {
        super.doRequest(context, timeout, force)
    }

    override fun createMaterial(impl: MaterialImpl): BaseMaterial =
        ArmadaStripMaterial(adSpec, impl, timeoutMillis, loaderIndex)

    override fun onLoadSucceed(material: MaterialImpl) {
        super.onLoadSucceed(material)
    }

    override fun onLoadFailed(code: Int, reason: String?) {
        super.onLoadFailed(code, reason)
    }

    /**
     * Counts unexpired cached entries; with three cached and one expired, this returns 2.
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

/*
 * Maps the rewarded type names to the AdMob and AppLovin loaders. Each constant makes its own
 * loader from only the space and placement, so options are ignored.
 */
package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.admob.AdmobRewardedLoader
import com.gardavio.android.armada.impl.applovin.IncentiveLoader

/**
 * Loader types of rewarded (incentive) materials.
 */
enum class IcLDTP(private val type: String, private val network: AdPlatform) : NetworkLoaderType {
    adm("adm", AdPlatform.ADMOB) {
        override fun createLoadImpl(space: Int, placement: String, options: Any?): LoadImpl =
            AdmobRewardedLoader(space, placement)
    },
    alv("alv_rw", AdPlatform.APPLOVIN) {
        override fun createLoadImpl(space: Int, placement: String, options: Any?): LoadImpl =
            IncentiveLoader(space, placement)
    };

    override fun getTypeName(): String = type

    override fun getPlatform(): IMaterialLoaderType.Platform = network

    /**
     * All rewarded types share source type 4.
     */
    override fun getSourceType(): Int = 4
}

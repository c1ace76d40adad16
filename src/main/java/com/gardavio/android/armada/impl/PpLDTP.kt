/*
 * Maps interstitial type names to the loaders of five networks: AdMob, AppLovin, cms, Audience
 * Network and MoPub. ArmadaInitializer registers every constant. Each constant overrides
 * createLoadImpl with a loader that takes only the space and placement, so the options a space is
 * created with are ignored here.
 */
package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.admob.AdmobInterstitialLoader
import com.gardavio.android.armada.impl.applovin.PopupLoader
import com.gardavio.android.armada.impl.cms.CmsInterstitialLoad
import com.gardavio.android.armada.impl.facebook.FbInterstitialLoader
import com.gardavio.android.armada.impl.mopub.MoPubInterstitialLoader

/**
 * Loader types of popups (interstitials).
 */
enum class PpLDTP(private val type: String, private val network: AdPlatform) : NetworkLoaderType {
    am("am", AdPlatform.ADMOB) {
        override fun createLoadImpl(space: Int, placement: String, options: Any?): LoadImpl =
            AdmobInterstitialLoader(space, placement)
    },
    /**
     * The enum name alv is also used in IcLDTP, but the two type names differ.
     */
    alv("alv", AdPlatform.APPLOVIN) {
        override fun createLoadImpl(space: Int, placement: String, options: Any?): LoadImpl =
            PopupLoader(space, placement)
    },
    cms("cms", AdPlatform.CMS) {
        override fun createLoadImpl(space: Int, placement: String, options: Any?): LoadImpl =
            CmsInterstitialLoad(space, placement)
    },
    fb("fb", AdPlatform.FACEBOOK) {
        override fun createLoadImpl(space: Int, placement: String, options: Any?): LoadImpl =
            FbInterstitialLoader(space, placement)
    },
    mp("mp", AdPlatform.MOPUB) {
        override fun createLoadImpl(space: Int, placement: String, options: Any?): LoadImpl =
            MoPubInterstitialLoader(space, placement)
    };

    override fun getTypeName(): String = type

    override fun getPlatform(): IMaterialLoaderType.Platform = network

    /**
     * Source type 2 for every popup, whichever the network; StrLDTP uses 3 and EbLDTP 1.
     */
    override fun getSourceType(): Int = 2
}

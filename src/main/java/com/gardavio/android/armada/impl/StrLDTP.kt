/*
 * Maps banner type names to the loaders of AdMob, cms, Audience Network and MoPub.
 * ArmadaInitializer registers every constant.
 */
package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.StrS
import com.gardavio.android.armada.impl.admob.AdmobBannerLoader
import com.gardavio.android.armada.impl.cms.CmsBannerLoad
import com.gardavio.android.armada.impl.cms.CmsVideoLoad
import com.gardavio.android.armada.impl.facebook.FbBannerLoader
import com.gardavio.android.armada.impl.mopub.MoPubBannerLoader

/**
 * Loader types of banners (strips); the options a space is created with are the banner's size.
 */
enum class StrLDTP(private val type: String, private val network: AdPlatform) : NetworkLoaderType {
    am("am_bn", AdPlatform.ADMOB) {
        // Options that are no StrS, null included, reach the loader as a null size rather than
        // throwing.
        override fun createLoadImpl(space: Int, placement: String, options: Any?): LoadImpl =
            AdmobBannerLoader(space, placement, options as? StrS)
    },
    cms_bn("cms_bn", AdPlatform.CMS) {
        // The cms banner and video loaders take no size, so options are ignored for them.
        override fun createLoadImpl(space: Int, placement: String, options: Any?): LoadImpl =
            CmsBannerLoad(space, placement)
    },
    cms_vd("cms_vd", AdPlatform.CMS) {
        override fun createLoadImpl(space: Int, placement: String, options: Any?): LoadImpl =
            CmsVideoLoad(space, placement)
    },
    /**
     * Same cast as for the AdMob banner: a size that is no StrS arrives as null.
     */
    fb("fb_bn", AdPlatform.FACEBOOK) {
        override fun createLoadImpl(space: Int, placement: String, options: Any?): LoadImpl =
            FbBannerLoader(space, placement, options as? StrS)
    },
    mp("mp_bn", AdPlatform.MOPUB) {
        override fun createLoadImpl(space: Int, placement: String, options: Any?): LoadImpl =
            MoPubBannerLoader(space, placement, options as? StrS)
    };

    override fun getTypeName(): String = type

    override fun getPlatform(): IMaterialLoaderType.Platform = network

    /**
     * Source type 3 for every banner, cms video included.
     */
    override fun getSourceType(): Int = 3
}

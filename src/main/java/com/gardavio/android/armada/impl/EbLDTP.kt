/*
 * Maps the embedded type names to the cms and Audience Network native loaders. Each constant
 * supplies its own createLoadImpl, which ignores options.
 */
package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.cms.CmsNativeLoader
import com.gardavio.android.armada.impl.facebook.FacebookNativeLoader

/**
 * Loader types of embedded (native) materials.
 */
enum class EbLDTP(private val type: String, private val network: AdPlatform) : NetworkLoaderType {
    cms("cms_nv", AdPlatform.CMS) {
        override fun createLoadImpl(space: Int, placement: String, options: Any?): LoadImpl =
            CmsNativeLoader(space, placement)
    },
    fb("fb_nv", AdPlatform.FACEBOOK) {
        override fun createLoadImpl(space: Int, placement: String, options: Any?): LoadImpl =
            FacebookNativeLoader(space, placement)
    };

    override fun getTypeName(): String = type

    override fun getPlatform(): IMaterialLoaderType.Platform = network

    /**
     * All embedded types share source type 1; the other loader enums use 2 to 5.
     */
    override fun getSourceType(): Int = 1
}

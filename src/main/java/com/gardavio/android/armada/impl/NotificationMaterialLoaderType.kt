/*
 * Maps the one notification type name to the cms notification loader; options are ignored.
 */
package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.cms.CmsNotificationLoad

/**
 * Loader types of materials shown as notifications.
 */
enum class NotificationMaterialLoaderType(private val type: String, private val network: AdPlatform) :
    NetworkLoaderType {
    cms_notification("cms_notification", AdPlatform.CMS) {
        override fun createLoadImpl(space: Int, placement: String, options: Any?): LoadImpl =
            CmsNotificationLoad(space, placement)
    };

    override fun getTypeName(): String = type

    override fun getPlatform(): IMaterialLoaderType.Platform = network

    /**
     * Source type 5, set apart from the other loader enums' 1 to 4.
     */
    override fun getSourceType(): Int = 5
}

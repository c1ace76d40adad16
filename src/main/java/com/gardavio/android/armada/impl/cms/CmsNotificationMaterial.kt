/*
 * Adapts a loaded NotificationLoader to notification material. The constructor forwards the
 * loader's click and exposure events to onClick and onSSPShown, and showAsNotification asks the
 * loader to show the notification.
 */
package com.gardavio.android.armada.impl.cms

import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.NotificationLoader
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.NotificationMaterialImpl

class CmsNotificationMaterial(private val loader: NotificationLoader) : NotificationMaterialImpl() {

    init {
        // This takes over the listener from CmsNotificationLoad, so load callbacks after this
        // point are ignored.
        loader.setNotificationListener(object : NotificationLoader.NotificationListener {
            override fun onLoadSuccess() {
                /* do nothing */
            }

            override fun onLoadError(error: AdError?) {
                /* do nothing */
            }

            override fun onNotificationClicked() {
                onClick()
            }

            override fun onNotificationExposure() {
                // Exposure reported by the SDK is what marks this material as shown.
                onSSPShown()
            }

        })
    }

    override fun getMaterialType(): Int {
        return MaterialType.TYPE_CMS_NOTIFICATION
    }

    override fun showAsNotification() {
        loader.show()
    }

    /**
     * Unlike the other cms materials, nothing is released or detached here, and the listener stays
     * on the loader.
     */
    override fun destroy() {
        /* do nothing */
    }
}

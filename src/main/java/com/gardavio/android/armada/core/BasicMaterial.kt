/*
 * A material whose network part can post a notification.
 */
package com.gardavio.android.armada.core

import com.gardavio.android.armada.api.INotificationMaterial
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.impl.NotificationMaterialImpl
import com.gardavio.android.armada.sdk.AdSession

/**
 * A material shown as a notification.
 */
class BasicMaterial(adUnit: AdSession, impl: MaterialImpl, validTime: Long, index: Int) :
    BaseMaterial(adUnit, impl, validTime, index), INotificationMaterial {

    /**
     * Does nothing, and records no impression, unless the implementation is a
     * NotificationMaterialImpl; otherwise the impression is recorded after the notification is
     * posted.
     */
    override fun showAsNotification() {
        val impl = materialImpl as? NotificationMaterialImpl ?: return
        impl.showAsNotification()
        onShown()
    }
}

/*
 * Shows a material full screen on the main thread. The short showAsPopup overloads fill in zeros
 * and end in the four-argument form. That form either asks the network to show its own popup or
 * passes this material to the host's popup display, and records an impression only after a show
 * goes through.
 */
package com.gardavio.android.armada.core

import android.os.Handler
import android.os.Looper
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.impl.PopupMaterialImpl
import com.gardavio.android.armada.sdk.AdSession
import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * A material shown full screen: the network's interstitial, or another material shown by
 * [ArmadaManager.sPopupDisplay].
 */
open class LooperMaterial(adUnit: AdSession, impl: MaterialImpl, validTime: Long, index: Int) :
    BaseMaterial(adUnit, impl, validTime, index), IPopupMaterial {

    override fun isShownTopOnLS(): Boolean = false

    override fun showAsPopup() {
        showAsPopup(0)
    }

    open fun showAsPopup(popupType: Int) {
        showAsPopup(popupType, 0L)
    }

    open fun showAsPopup(popupType: Int, delayMillis: Long) {
        showAsPopup(popupType, delayMillis, 0L)
    }

    /** Shows the popup after the delay. */
    open fun showAsPopup(popupType: Int, delayMillis: Long, durationMillis: Long) {
        // Runs on the main looper after delayMillis, even when called from another thread; a delay
        // of 0 still waits its turn in the main queue.
        Handler(Looper.getMainLooper()).postDelayed({
            val impl = materialImpl
            if (impl is PopupMaterialImpl) {
                // The impression is recorded only when the network reports the popup as shown.
                if (impl.showAsPopup()) {
                    onShown()
                }
            } else {
                // With no popup display set, nothing is shown and no impression is recorded.
                ArmadaManager.sPopupDisplay?.let {
                    it.showAsPopup(this, null)
                    onShown()
                }
            }
        }, delayMillis)
    }

    /** Takes over the state of the material this one wraps; its network events go to that one. */
    protected fun wrap(material: BaseMaterial) {
        requestTime = material.requestTime
        requestKind = material.requestKind
        loaderType = material.loaderType
        slotId = material.slotId
        tagValue = material.tagValue
        materialImpl.setMaterialImplListener(material)
    }
}

/*
 * Lets a rewarded material go through the popup path; all showing, impressions and destruction are
 * handed to the wrapped material.
 */
package com.gardavio.android.armada.core

import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * A rewarded material shown as a popup.
 */
class StandardLooperMaterial(val material: StandardMaterial) :
    LooperMaterial(material.adUnit, material.materialImpl, material.validTimeMs, material.index) {

    init {
        wrap(material)
    }

    /**
     * Type, delay and duration are not used: the material is shown at once through the host
     * context, and nothing is shown when no host context is set.
     */
    override fun showAsPopup(popupType: Int, delayMillis: Long, durationMillis: Long) {
        ArmadaManager.sHostContext?.let { material.show(it) }
    }

    override fun onShown() {
        material.onShown()
    }

    override fun destroy() {
        material.destroy()
    }
}

/*
 * Shows a strip material through the SDK's popup display while reusing an existing
 * ArmadaStripMaterial. The base LooperMaterial is built from the wrapped object's ad unit, impl,
 * valid time and index, and init copies its request metadata. Nearly every strip call, and label
 * too, is forwarded to the wrapped material, so state such as refresh success and the recorded
 * Activity hash lives there. The showAsPopup overloads fill in zero defaults and all end in the
 * four-argument form.
 */
package com.gardavio.android.armada.core

import android.view.ViewGroup

import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.StripRefreshListener
import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * PopupStripMaterial is responsible for displaying a strip ad as a popup.
 *
 * This class wraps a [ArmadaStripMaterial]
 * and allows it to be displayed as a popup window.
 *
 * @property material The underlying [ArmadaStripMaterial] that will be displayed as a popup.
 */
class PopupStripMaterial(val material: ArmadaStripMaterial) :
    LooperMaterial(
        material.adUnit,
        material.materialImpl,
        material.validTimeMs,
        material.index
    ), IStripMaterial {

    init {
        setRequestTime(material.requestTime)
        setRequestType(material.requestKind)
        loaderType = material.loaderType
        slotId = material.slotId
        tagValue = material.tagValue
        // Points the shared impl's listener at the wrapped material, so impl callbacks land there
        // rather than on this wrapper.
        materialImpl.setMaterialImplListener(material)
    }

    override var label: String?
        get() = material.label
        set(value) {
            material.label = value
        }

    override fun isRefreshSuccess(): Boolean {
        return material.isRefreshSuccess()
    }

    override fun showAsPopup() {
        showAsPopup(0)
    }

    override fun showAsPopup(popupType: Int) {
        showAsPopup(popupType, 0L)
    }

    override fun showAsPopup(popupType: Int, delayMillis: Long) {
        showAsPopup(popupType, delayMillis, 0L)
    }

    /**
     * Does nothing when no popup display is registered. Otherwise it hands this wrapper to the
     * display and then marks the wrapped material as shown.
     */
    override fun showAsPopup(popupType: Int, delayMillis: Long, durationMillis: Long) {
        ArmadaManager.sPopupDisplay?.let { display ->
            display.showAsPopup(this, null)
            material.onShown()
        }
    }

    override fun onShown() {
        material.onShown()
    }

    override fun addStrip(container: ViewGroup) {
        material.addStrip(container)
    }

    override fun resume() {
        material.resume()
    }

    override fun pause() {
        material.pause()
    }

    override fun setOnMaterialClickListener(listener: OnMaterialClickListener) {
        material.setOnMaterialClickListener(listener)
    }

    override fun setRefreshListener(listener: StripRefreshListener) {
        material.setRefreshListener(listener)
    }

}

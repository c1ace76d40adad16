/*
 * Turns the app's list of clickable elements into views found through an AdViewBinder and hands
 * them to the network implementation. When the view is no longer used, release must follow so that
 * the network drops its registration.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.view.View
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl

/**
 * Registers the clickable parts of a material's view with its network, and releases them.
 */
class MaterialHelper(private val material: EmbeddedMaterialImpl) {

    fun bind(context: Context, adView: View, viewBinder: AdViewBinder?, elements: List<MtrVElm>) {
        val clickable = ArrayList<View>()
        if (viewBinder != null) {
            for (element in elements) {
                val view = when (element) {
                    MtrVElm.CTA -> viewBinder.getCTAView(adView)
                    MtrVElm.MV -> viewBinder.getMediaView(adView)
                    MtrVElm.TT -> viewBinder.getTitleView(adView)
                    MtrVElm.DCRT -> viewBinder.getDescriptionView(adView)
                    MtrVElm.IC -> viewBinder.getIconView(adView)
                }
                if (view != null) {
                    clickable.add(view)
                }
            }
        }
        // With no binder, no elements, or none of their views found, the whole ad view is
        // registered; an element listed twice adds its view twice.
        if (clickable.isEmpty()) {
            material.registerView(context, adView)
        } else {
            material.registerView(context, adView, clickable)
        }
    }

    fun release() {
        material.unRegisterView()
    }
}

/*
 * Lets an embedded material be shown through the popup path. The wrapper is built from the wrapped
 * material's session, implementation, validity and index, and copies its state in wrap. It
 * forwards every content getter, click registration, impression and destruction to the wrapped
 * material, so both objects report as one material.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.gardavio.android.armada.api.IEmbeddedMaterial

/**
 * An embedded material shown as a popup.
 */
class EmbeddedLooperMaterial(val material: EmbeddedMaterialAd) :
    LooperMaterial(material.adUnit, material.materialImpl, material.validTimeMs, material.index),
    IEmbeddedMaterial {

    /**
     * Must run at construction so that the network's events reach the wrapped material instead of
     * this wrapper.
     */
    init {
        wrap(material)
    }

    override fun getTitle(): String? = material.title

    override fun getDescription(): String? = material.description

    override fun getIconUrl(): String? = material.iconUrl

    override fun getBannerUrl(): String? = material.bannerUrl

    override fun getActionTitle(): String? = material.actionTitle

    override fun getAdTitle(): String? = material.adTitle

    override fun getRating(): Double = material.rating

    override fun hasIcon(): Boolean = material.hasIcon()

    override fun loadIcon(imageView: ImageView) = material.loadIcon(imageView)

    override fun loadBanner(imageView: ImageView) = material.loadBanner(imageView)

    override fun isCanClickAllView(): Boolean = material.isCanClickAllView

    override fun registerClickView(context: Context, clickView: View) = material.registerClickView(context, clickView)

    /**
     * Forwarded, so the impression is counted on the wrapped material, not on this wrapper.
     */
    override fun onShown() {
        material.onShown()
    }

    override fun destroy() {
        material.destroy()
    }
}

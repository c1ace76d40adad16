/*
 * Lets a strip ad run through the embedded-material pipeline. The base EmbeddedMaterialAd is built
 * from the wrapped ArmadaStripMaterial's ad unit, impl, valid time and index. During bindViews the
 * strip is drawn by inserting it into a placeholder frame of a fixed layout. Label, show, click,
 * pause/resume and strip calls are forwarded to the wrapped material, while the text, image and
 * media hooks of the native flow return empty values or do nothing. Refresh callbacks pass through
 * this wrapper, which relays them to its own listener.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.StripRefreshListener
import com.gardavio.android.armada.impl.ISSPMedia

/**
 * Wraps an [ArmadaStripMaterial] to be used as an [EmbeddedMaterialAd].
 */
class StripMaterialWrapper(val material: ArmadaStripMaterial) :
    EmbeddedMaterialAd(
        material.adUnit,
        material.materialImpl,
        material.validTimeMs,
        material.index
    ),
    IStripMaterial,
    StripRefreshListener {

    private var refreshListener: StripRefreshListener? = null

    init {
        setRequestTime(material.requestTime)
        setRequestType(material.requestKind)
        loaderType = material.loaderType
        slotId = material.slotId
        tagValue = material.tagValue
        // Keeps impl callbacks going to the wrapped material, which holds the strip state.
        materialImpl.setMaterialImplListener(material)
    }

    override var label: String?
        get() = material.label
        set(value) {
            material.label = value
        }

    override val sspId: Int get() {
        return material.sspId
    }

    override fun getMaterialType(): Int {
        return material.getMaterialType()
    }

    override fun isRefreshSuccess(): Boolean {
        return material.isRefreshSuccess()
    }

    override fun onShown() {
        material.onShown()
    }

    public override fun createMedia(context: Context, mediaStyle: Int): ISSPMedia =
        PlaceholderMedia()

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

    /**
     * Registers this wrapper, not the caller's listener, on the wrapped material, replacing
     * whatever listener it had. onStripLoaded and onStripFailed then relay to the stored listener.
     */
    override fun setRefreshListener(listener: StripRefreshListener) {
        refreshListener = listener
        material.setRefreshListener(this)
    }

    override fun onStripLoaded() {
        refreshListener?.onStripLoaded()
    }

    override fun onStripFailed(error: String) {
        refreshListener?.onStripFailed(error)
    }

    override fun resolveLayoutId(viewBinder: LayoutAdViewBinder): Int {
        return R.layout.custom_strip_embedded_material_layout
    }

    /**
     * Clears the frame first so repeated binds leave a single strip. Each bind reruns addStrip,
     * which records the Activity hash and reports impression and render.
     */
    override fun bindViews(context: Context, viewBinder: LayoutAdViewBinder, adView: View) {
        val placeholderFrame = adView.findViewById<View>(R.id.inner_active_banner) as FrameLayout
        placeholderFrame.removeAllViews()
        material.addStrip(placeholderFrame)
    }

    /**
     * Because the listener is cleared last, refresh callbacks that arrive after destroy are
     * dropped.
     */
    override fun destroy() {
        super.destroy()
        material.destroy()
        refreshListener = null
    }

    override fun getTitle(): String? = null
    override fun getBannerUrl(): String? = null
    override fun getIconUrl(): String? = null
    override fun getAdTitle(): String? = null
    override fun getActionTitle(): String? = null
    override fun getDescription(): String? = null
    override fun getRating(): Double = 0.0

    override fun wrapAdView(adView: View, viewBinder: AdViewBinder): View { return adView }
    override fun bindView(
        context: Context,
        adView: View,
        viewBinder: AdViewBinder?
    ) {
    }

    override fun loadIcon(imageView: ImageView) {
    }
}

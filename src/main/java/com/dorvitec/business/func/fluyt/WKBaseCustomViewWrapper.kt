/*
 * Delegates every view getter to the wrapped layout, except that an AdChoices view set on the
 * wrapper wins. It also derives a ratio from the banner's layout params, and that ratio decides
 * whether the layout counts as one of WKBase's own.
 */
package com.dorvitec.business.func.fluyt

import android.view.View
import com.gardavio.android.armada.api.ICustomMaterialView

/**
 * The app's layout for an embedded material as WKBaseMaterialViewCompat shows it, with the default
 * AdChoices image where the layout has no place for one. A layout that fixes its banner's width and
 * height is one of WKBase's own: its media keeps that ratio.
 */
class WKBaseCustomViewWrapper(private val base: ICustomMaterialView) : ICustomMaterialView {

    private var adChoiceView: View? = null

    override fun getRootView(): View? = base.rootView

    override fun getBannerView(): View? = base.bannerView

    /**
     * Until setAdChoiceView is called, this returns the wrapped layout's view, which may be null.
     */
    override fun getAdChoiceView(): View? = adChoiceView ?: base.adChoiceView

    fun setAdChoiceView(view: View) {
        adChoiceView = view
    }

    override fun getTitleView(): View? = base.titleView

    override fun getIconView(): View? = base.iconView

    override fun getDescriptionView(): View? = base.descriptionView

    override fun getCtaView(): View? = base.ctaView

    fun isWKBaseCustomView(): Boolean = widthHeightRatio() > 0f

    /** The banner's height to its width, where the layout fixes both; else 0. */
    fun widthHeightRatio(): Float {
        val params = base.bannerView?.layoutParams ?: return 0f
        // Only fixed sizes count: MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative and give 0,
        // and a width of 0 gives 0 rather than dividing by zero. The division is in Float, so a
        // 320 by 180 banner gives 180/320 = 0.5625, not 0.
        return if (params.width > 0 && params.height > 0) params.height.toFloat() / params.width else 0f
    }
}

/*
 * Holds the resource ids of an embedded material's view parts and looks each part up inside a
 * given root view. Every getter goes through one lookup that treats id 0 as absent, and the
 * getters are open so a subclass can find the parts another way.
 */
package com.gardavio.android.armada.core

import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Finds the parts of an embedded material's view, by their ids; an id of 0 means the view has no
 * such part.
 */
open class AdViewBinder(
    val titleId: Int = 0,
    val iconId: Int = 0,
    val mediaId: Int = 0,
    val descriptionId: Int = 0,
    val ctaId: Int = 0,
    val ctaTextId: Int = 0,
    val adChoiceId: Int = 0,
    val optIconId: Int = 0,
    val brandLogoId: Int = 0
) {
    open fun getTitleView(adView: View): TextView? = find(adView, titleId)

    open fun getIconView(adView: View): ImageView? = find(adView, iconId)

    open fun getMediaView(adView: View): View? = find(adView, mediaId)

    open fun getDescriptionView(adView: View): TextView? = find(adView, descriptionId)

    open fun getCTAView(adView: View): TextView? = find(adView, ctaId)

    open fun getCTATextView(adView: View): TextView? = find(adView, ctaTextId)

    open fun getAdChoiceView(adView: View): View? = find(adView, adChoiceId)

    open fun getOptIconView(adView: View): View? = find(adView, optIconId)

    open fun getFlurryBrandLogo(adView: View): View? = find(adView, brandLogoId)

    /**
     * An id of 0 returns null without searching; otherwise findViewById searches the root and its
     * descendants, and a missing view also gives null.
     */
    private fun <T : View> find(adView: View, id: Int): T? =
        if (id == 0) null else adView.findViewById<View>(id) as? T
}

/*
 * Builds a horizontal row holding the material's banner and icon, and fills it on request from the
 * wrapped material; recycle empties both images but keeps the views, so loadMedia can fill them
 * again.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.gardavio.android.armada.impl.ISSPMedia

/**
 * The media of an embedded material as an album: its banner beside its icon.
 */
class AlbumMedia(context: Context, private val material: EmbeddedMaterialAd) : ISSPMedia {

    private val bannerView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val iconView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val album = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        // Zero widths with weights 2 and 1 split the row's width, so the banner takes two thirds
        // and the icon one third.
        addView(bannerView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2f))
        addView(iconView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
    }

    override fun getMediaView(): View = album

    override fun loadMedia() {
        material.loadBanner(bannerView)
        // Without an icon the icon slot stays empty but still keeps its third of the row.
        if (material.hasIcon()) {
            material.loadIcon(iconView)
        }
    }

    override fun supportCut(): Boolean = false

    override fun recycle() {
        bannerView.setImageDrawable(null)
        iconView.setImageDrawable(null)
    }
}

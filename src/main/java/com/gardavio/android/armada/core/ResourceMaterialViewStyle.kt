/*
 * Supplies fixed styling for material views. Text colours and most drawables come from library
 * resources, while CTA elevation is 0, shimmer is off, and the title and icon backgrounds are
 * null.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable

import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IMaterialViewStyle

class ResourceMaterialViewStyle(context: Context) : IMaterialViewStyle {

    /**
     * Taken once from the constructor's context, so every getter resolves its colour or drawable
     * against that context's configuration on each call.
     */
    private val resources: Resources = context.resources
    override fun getTitleTextColor(): Int {
        return resources.getColor(R.color.white_ad_text_color)
    }

    override fun getCTATextColor(): Int =
        resources.getColor(R.color.white_ad_cta_color)

    override fun getDescriptionTextColor(): Int =
        resources.getColor(R.color.white_ad_description_color)

    override fun getBackground(): Drawable? =
        resources.getDrawable(R.drawable.white_material_bg)

    override fun getCTABackground(): Drawable? =
        resources.getDrawable(R.drawable.white_material_cta_bg)

    /**
     * These are fixed values rather than resources: the CTA has no elevation and the title has no
     * background.
     */
    override fun getCTAElevation(): Int =
        0

    override fun getTitleBackground(): Drawable? =
        null

    override fun shimmerEnabled(): Boolean =
        false

    override fun getIconBackground(): Drawable? =
        null

    override fun getTagBackground(): Drawable? =
        resources.getDrawable(R.drawable.material_tag_bg)

    override fun getTagTextColor(): Int =
        resources.getColor(R.color.material_tag_text_color)
}

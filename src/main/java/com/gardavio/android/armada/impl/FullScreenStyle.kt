/*
 * Gives ArmadaCarrierActivity's full-screen layouts their colours. The base class resolves one
 * background and one accent colour resource and shares fixed text colours, and each subclass only
 * picks the resource pair of its style. Titles and icons get no background, and the call to action
 * has no elevation and no shimmer.
 */
package com.gardavio.android.armada.impl

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import com.gardavio.android.armada.api.IMaterialViewStyle

/**
 * Colours of an embedded material shown full screen by [ArmadaCarrierActivity]: light texts on the
 * style's background, a call to action in the style's accent.
 */
open class FullScreenStyle(context: Context, backgroundColor: Int, accentColor: Int) : IMaterialViewStyle {

    private val resources = context.resources
    /**
     * Resolved once at construction, while the text colours below are looked up on each call.
     */
    private val background = resources.getColor(backgroundColor)
    private val accent = resources.getColor(accentColor)

    override fun getTitleTextColor(): Int = resources.getColor(R.color.full_screen_text_color)

    override fun getTitleBackground(): Drawable? = null

    override fun getCTATextColor(): Int = resources.getColor(R.color.full_screen_cta_text_color)

    override fun getDescriptionTextColor(): Int = resources.getColor(R.color.full_screen_description_color)

    /**
     * A new drawable is made on each call, so views never share one instance.
     */
    override fun getBackground(): Drawable = ColorDrawable(background)

    override fun getCTABackground(): Drawable = ColorDrawable(accent)

    override fun getIconBackground(): Drawable? = null

    /**
     * The tag uses the accent and the call to action's text colour, so the two look alike.
     */
    override fun getTagBackground(): Drawable = ColorDrawable(accent)

    override fun getTagTextColor(): Int = resources.getColor(R.color.full_screen_cta_text_color)

    override fun getCTAElevation(): Int = 0

    override fun shimmerEnabled(): Boolean = false
}

class FullScreenPoster1Style(context: Context) :
    FullScreenStyle(context, R.color.full_screen_poster1_bg, R.color.full_screen_poster1_accent)

class FullScreenPoster2Style(context: Context) :
    FullScreenStyle(context, R.color.full_screen_poster2_bg, R.color.full_screen_poster2_accent)

class FullScreenExitStyle(context: Context) :
    FullScreenStyle(context, R.color.full_screen_exit_bg, R.color.full_screen_exit_accent)

class FullScreen4Style(context: Context) :
    FullScreenStyle(context, R.color.full_screen4_bg, R.color.full_screen4_accent)

class FullScreen5Style(context: Context) :
    FullScreenStyle(context, R.color.full_screen5_bg, R.color.full_screen5_accent)

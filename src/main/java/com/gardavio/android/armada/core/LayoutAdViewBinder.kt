package com.gardavio.android.armada.core

/**
 * An [AdViewBinder] for a layout that armada inflates itself.
 */
class LayoutAdViewBinder(
    val layoutId: Int,
    val mediaWidthHeightRatio: Float = 0f,
    titleId: Int = 0,
    iconId: Int = 0,
    mediaId: Int = 0,
    descriptionId: Int = 0,
    ctaId: Int = 0,
    ctaTextId: Int = 0,
    adChoiceId: Int = 0,
    optIconId: Int = 0,
    brandLogoId: Int = 0
) : AdViewBinder(titleId, iconId, mediaId, descriptionId, ctaId, ctaTextId, adChoiceId, optIconId, brandLogoId)

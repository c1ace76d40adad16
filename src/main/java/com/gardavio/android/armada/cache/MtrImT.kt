/*
 * Gives each image kind a square decode bound in pixels: a banner gets the screen width, an icon
 * 72 dp times the display density, truncated, so density 2.75 gives 198.
 */
package com.gardavio.android.armada.cache

import android.content.Context

/**
 * Kind of a material image, and the largest size it is decoded at.
 */
enum class MtrImT {
    /** Banner: at most the screen's width, square at most. */
    Bn,
    /** Icon: at most 72 dp. */
    Ic;

    fun getMaxWidth(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return if (this == Bn) metrics.widthPixels else (ICON_DP * metrics.density).toInt()
    }

    fun getMaxHeight(context: Context): Int = getMaxWidth(context)

    private companion object {
        const val ICON_DP = 72
    }
}

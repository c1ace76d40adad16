/*
 * Colours, backgrounds and the call-to-action elevation applied to an IMaterialView; colours are
 * ints and backgrounds are Drawables.
 */
package com.gardavio.android.armada.api;

import android.graphics.drawable.Drawable;

/**
 * Colours and backgrounds of a material view.
 */
public interface IMaterialViewStyle {
    int getTitleTextColor();

    Drawable getTitleBackground();

    int getCTATextColor();

    int getDescriptionTextColor();

    Drawable getBackground();

    Drawable getCTABackground();

    Drawable getIconBackground();

    Drawable getTagBackground();

    int getTagTextColor();

    int getCTAElevation();

    /**
     * Switches the call-to-action shimmer on or off.
     */
    boolean shimmerEnabled();
}

/*
 * Passed with a material to registerCustomMaterialView, which matches each returned view to the
 * same part of the material.
 */
package com.gardavio.android.armada.api;

import android.view.View;

/**
 * A layout of the app's own that shows an embedded material; the views it does not have are null.
 */
public interface ICustomMaterialView {
    View getRootView();

    View getBannerView();

    View getAdChoiceView();

    View getTitleView();

    View getIconView();

    View getDescriptionView();

    View getCtaView();
}

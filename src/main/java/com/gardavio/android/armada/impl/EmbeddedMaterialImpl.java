/*
 * Describes what a native material gives its view: texts, image urls, an optional rating and
 * media, and view registration. By default there is no rating, no media of the network's own, no
 * logo and no wrapping container.
 */
package com.gardavio.android.armada.impl;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * A native network material: texts, image urls, and the views it makes clickable.
 */
public abstract class EmbeddedMaterialImpl extends MaterialImpl {

    public abstract String getIconUrl();

    public abstract String getBannerUrl();

    public abstract String getActionTitle();

    public abstract String getTitle();

    public abstract String getDescription();

    /**
     * The default reports no rating.
     */
    public Double getRating() {
        return null;
    }

    /** Height to width ratio of the banner. */
    public float getHeightWidthRatio() {
        // 5f / 6 is about 0.833, so a banner 600 pixels wide is 500 high.
        return 5f / 6;
    }

    /** Makes the view clickable for the network. */
    public abstract boolean registerView(Context context, View view);

    public boolean registerView(Context context, View view, List<View> clickableViews) {
        // The default ignores clickableViews and registers the whole view.
        return registerView(context, view);
    }

    /**
     * The default has nothing to undo.
     */
    public void unRegisterView() {
    }

    /** The network's own media, or null to show the banner. */
    public ISSPMedia getMedia(Context context) {
        return null;
    }

    /** Shows the network's logo (ad choices) in the view. */
    public void setUpExtraLogo(View view) {
    }

    /** Wraps the material's view in the network's container; null when the network has none. */
    public View wrapMaterialView(View adView, View titleView, View iconView, View mediaView,
                                 View descriptionView, View ctaView) {
        return null;
    }
}

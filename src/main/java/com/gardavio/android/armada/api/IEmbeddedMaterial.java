/*
 * The text, rating and image URLs of a native material, plus calls that load its icon and banner
 * into ImageViews and register the host's views for clicks.
 */
package com.gardavio.android.armada.api;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * A native material whose parts the app lays out itself.
 */
public interface IEmbeddedMaterial extends IMaterial {
    String getTitle();

    String getDescription();

    String getIconUrl();

    String getBannerUrl();

    String getActionTitle();

    /** Title to show: the title, else one taken from the banner. */
    String getAdTitle();

    double getRating();

    boolean hasIcon();

    /**
     * Loads into the given ImageView rather than returning a bitmap.
     */
    void loadIcon(ImageView imageView);

    void loadBanner(ImageView imageView);

    /** Whether a click anywhere on the material's view counts. */
    boolean isCanClickAllView();

    /** Makes the view clickable for this material. */
    void registerClickView(Context context, View clickView);
}

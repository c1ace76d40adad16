/*
 * A media view bound to one embedded material at a time; the fit type and media style change how
 * it draws, and corners can be rounded one by one.
 */
package com.gardavio.android.armada.api;

import android.view.View;

/**
 * A view that shows the media of an embedded material.
 */
public interface IMaterialMediaView {
    View getView();

    IEmbeddedMaterial getEmbeddedMaterial();

    void setEmbeddedMaterial(IEmbeddedMaterial material);

    int getFitType();

    void setFitType(int fitType);

    /** One of {@link MediaStyle}. */
    void setMediaStyle(int mediaStyle);

    void setCorners(float radius, boolean leftTop, boolean rightTop, boolean leftBottom, boolean rightBottom);

    void recycle();
}

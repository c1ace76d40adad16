/*
 * Returned by EmbeddedMaterialImpl.getMedia when a network has a media view of its own.
 */
package com.gardavio.android.armada.impl;

import android.view.View;

/**
 * The media part (image or video) of an embedded material.
 */
public interface ISSPMedia {
    View getMediaView();

    void loadMedia();

    /** Whether the media may be cropped to fit. */
    boolean supportCut();

    void recycle();
}

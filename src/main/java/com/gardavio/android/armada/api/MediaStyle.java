/*
 * Int values passed to setMediaStyle; the constructor is private because the class only holds
 * constants.
 */
package com.gardavio.android.armada.api;

/**
 * How the media of an embedded material is drawn.
 */
public final class MediaStyle {
    /** The network's media, or the banner image. */
    public static final int MEDIA_STYLE_ORIGINAL = 0;
    /** An album of the material's images. */
    public static final int MEDIA_STYLE_ALBUM = 1;

    private MediaStyle() {
    }
}

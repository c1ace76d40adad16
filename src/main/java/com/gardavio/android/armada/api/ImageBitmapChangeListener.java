/*
 * Set through setImageBitmapChangeListener; it receives the new bitmap itself.
 */
package com.gardavio.android.armada.api;

import android.graphics.Bitmap;

/**
 * Hears when a material image view gets its bitmap.
 */
public interface ImageBitmapChangeListener {
    void onBitmapChanged(Bitmap bitmap);
}

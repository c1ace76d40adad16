/*
 * A one-method sink for a decoded Bitmap, implemented by ImageRequest.
 */
package com.gardavio.android.armada.cache

import android.graphics.Bitmap

/**
 * Receives a decoded image.
 */
interface BitmapCallback {
    fun deliver(bitmap: Bitmap)
}

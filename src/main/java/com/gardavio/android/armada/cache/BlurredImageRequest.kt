/*
 * An ImageRequest that blurs the delivered bitmap before showing it. deliver moves to the main
 * thread, a BlurTask runs on DeviceInfo.executor, and its result comes back through showBitmap.
 * The request owns the blurred bitmap it shows and recycles it once it is cancelled or its view is
 * gone.
 */
package com.gardavio.android.armada.cache

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.utility.DeviceInfo

class BlurredImageRequest(materialAd: EmbeddedMaterialAd, view: ImageView, key: String, options: MtrImT) :
        ImageRequest(materialAd, view, key, options) {

    private var cancelled = false
    private var bitmap: Bitmap? = null
    private var blurTask: BlurTask? = null

    override fun deliver(bitmap: Bitmap) {
        // Posting to the main looper puts the cancelled check and the task start on the main
        // thread.
        Handler(Looper.getMainLooper()).post { startBlur(bitmap) }
    }

    private fun startBlur(bitmap: Bitmap) {
        val view = viewRef.get() ?: return
        // A request cancelled before the decoded bitmap arrived starts no blur.
        if (cancelled) return

        blurTask = BlurTask(this)
        blurTask!!.executeOnExecutor(DeviceInfo.executor, bitmap)
    }

    override fun cancel(): Boolean {
        viewRef.get()?.let {
            it.setImageBitmap(null)
            it.removeOnAttachStateChangeListener(this)
        }
        cancelled = true
        val current = bitmap
        if (current != null) {
            if (!current.isRecycled) current.recycle()
            ImageCacheManager.obtain().remove(this)
        } else if (blurTask == null) {
            ImageCacheManager.obtain().remove(this)
        }
        bitmap = null
        return true
    }

    fun showBitmap(bitmap: Bitmap?) {
        if (null != bitmap) {
            val view = viewRef.get()
            // The request is cancelled or the view was collected, so the fresh bitmap has no
            // owner: it is recycled and the request is dropped.
            if (cancelled || null == view) {
                bitmap.recycle()
                ImageCacheManager.obtain().remove(this)
            } else {
                this.bitmap = bitmap
                view.setImageBitmap(bitmap)
            }
        } else if (cancelled) {
            ImageCacheManager.obtain().remove(this)
        }
    }
}

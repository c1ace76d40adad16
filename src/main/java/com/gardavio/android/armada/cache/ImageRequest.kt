/*
 * Ties one image key and its MtrImT options to an ImageView held weakly, so a pending load never
 * keeps the view alive. It records the hash of the Activity showing the view and refreshes it on
 * every attach. cancel clears the view and asks ImageCacheManager to drop the request.
 */
package com.gardavio.android.armada.cache

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import java.lang.ref.WeakReference

open class ImageRequest(
    var loader: EmbeddedMaterialAd,
    view: ImageView,
    val key: String,
    val options: MtrImT
) : View.OnAttachStateChangeListener, BitmapCallback {
    var viewRef: WeakReference<ImageView>
    var activityHash: Int = 0
        private set

    val view: ImageView?
        get() = viewRef.get()

    init {
        this.viewRef = WeakReference<ImageView>(view)
        // A view not yet in a hierarchy may find no Activity; the hash then stays 0 until an
        // attach sets it.
        val hostActivity = findActivity(view)
        if (hostActivity != null) {
            this.activityHash = hostActivity.hashCode()
        }
        view.addOnAttachStateChangeListener(this)
    }

    override fun deliver(bitmap: Bitmap) {
        // Posting keeps setImageBitmap on the main thread, whatever thread deliver is called from.
        Handler(Looper.getMainLooper())
            .post { viewRef.get()?.setImageBitmap(bitmap) }
    }

    open fun cancel(): Boolean {
        val imageView = viewRef.get()
        if (imageView != null) {
            imageView.setImageBitmap(null)
            imageView.removeOnAttachStateChangeListener(this)
        }
        ImageCacheManager.obtain().remove(this)
        return true
    }

    /**
     * Walks up through the parents until a view's context is an Activity, e.g. a view with a
     * wrapper context can still reach it through a parent; it gives null at the root.
     */
    private fun findActivity(view: View): Activity? {
        val context = view.context
        if (context is Activity) return context
        val parent = view.parent
        if (parent is View) {
            return findActivity(parent)
        }
        return null
    }

    override fun onViewAttachedToWindow(v: View) {
        val hostActivity = findActivity(v)
        if (hostActivity != null) {
            activityHash = hostActivity.hashCode()
        }
    }

    override fun onViewDetachedFromWindow(v: View) {}
}

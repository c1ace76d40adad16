/*
 * Tracks outstanding image requests in one in-memory set, keyed by target ImageView. A new request
 * for a view is skipped if that view already has a request for the same key. Otherwise the view's
 * requests for other keys are cancelled, and those whose cancel() returns true are dropped. The
 * new request is then added and passed to ImageCacheManager.fetch. cancelAll and cancelForActivity
 * drop requests by owning loader or by activity hash, keeping any whose cancel() returns false.
 * The set is a plain HashSet with no locking.
 */
package com.gardavio.android.armada.cache

import android.app.Activity
import android.widget.ImageView
import com.gardavio.android.armada.core.EmbeddedMaterialAd

object ImageRequestManager {
    private val requests = HashSet<ImageRequest>()

    fun request(loader: EmbeddedMaterialAd, view: ImageView, key: String, options: MtrImT) {
        val requestToRemove = ArrayList<ImageRequest>()
        var duplicate = false
        for (request in requests) {
            // Views are matched by identity, not equality, so only the exact same ImageView object
            // counts.
            if (view === request.view) {
                if (key == request.key) {
                    duplicate = true
                } else if (request.cancel()) {
                    requestToRemove.add(request)
                }
            }
        }
        // Removal waits until after the loop because removing from the HashSet while iterating it
        // would throw ConcurrentModificationException.
        requests.removeAll(requestToRemove)

        // A duplicate also stops nothing else: requests for other keys on the same view were
        // already cancelled in the loop above.
        if (!duplicate) {
            val request = ImageRequest(loader, view, key, options)
            requests.add(request)

            ImageCacheManager.obtain().fetch(key, request)
        }


    }

    /**
     * Same flow as the overload above, but it builds a BlurredImageRequest with options fixed to
     * MtrImT.Bn.
     */
    fun request(loader: EmbeddedMaterialAd, view: ImageView, key: String) {
        val requestToRemove = ArrayList<ImageRequest>()
        var duplicate = false
        for (request in requests) {
            if (view === request.view) {
                if (key == request.key) {
                    duplicate = true
                } else if (request.cancel()) {
                    requestToRemove.add(request)
                }
            }
        }
        requests.removeAll(requestToRemove)

        if (!duplicate) {
            val request = BlurredImageRequest(loader, view, key, MtrImT.Bn)
            requests.add(request)

            ImageCacheManager.obtain().fetch(key, request)
        }


    }

    fun cancelAll(loader: EmbeddedMaterialAd) {
        val requestToRemove = ArrayList<ImageRequest>()
        for (request in requests) {
            // The loader is compared by identity, so only requests created with this exact
            // EmbeddedMaterialAd are cancelled.
            if (loader === request.loader && request.cancel()) {
                requestToRemove.add(request)
            }
        }
        requests.removeAll(requestToRemove)
    }

    fun cancelForActivity(activity: Activity) {
        val requestToRemove = ArrayList<ImageRequest>()
        for (request in requests) {
            // Compares the activity's hashCode with the hash stored on each request.
            if (activity.hashCode() == request.activityHash && request.cancel()) {
                requestToRemove.add(request)
            }
        }
        requests.removeAll(requestToRemove)
    }
}

/*
 * Finds a web view by recursing through child views, and frees it in a fixed order.
 */
package com.gardavio.android.armada.impl

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

/**
 * The web view inside a network's banner, and its release when the banner is destroyed.
 */
object WebViewHelper {

    /** The first web view in the view's tree, depth first. */
    @JvmStatic
    fun findWebView(view: View?): WebView? {
        // A null view is neither a web view nor a group, so the search returns null for it.
        if (view is WebView) {
            return view
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val found = findWebView(view.getChildAt(i))
                if (found != null) {
                    return found
                }
            }
        }
        return null
    }

    /** Stops the web view and frees it; it must not be used afterwards. */
    @JvmStatic
    fun releaseWebView(webView: WebView) {
        (webView.parent as? ViewGroup)?.removeView(webView)
        // The web view is detached first, then stopped and emptied, and destroyed last, since a
        // destroyed web view may not be called again.
        webView.stopLoading()
        webView.removeAllViews()
        webView.destroy()
    }
}

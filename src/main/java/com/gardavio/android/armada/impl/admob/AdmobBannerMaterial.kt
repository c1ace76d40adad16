/*
 * Wraps a loaded AdView as a strip material. addStrip sizes it from the ad's dp height and
 * attaches it to a host container, pause and resume forward to the view, and destroy tears the
 * view down through mainHandler.
 */
package com.gardavio.android.armada.impl.admob

import android.view.View
import android.view.ViewGroup
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.R
import com.gardavio.android.armada.impl.StripMaterialImpl
import com.gardavio.android.armada.impl.WebViewHelper
import com.google.android.gms.ads.AdView

class AdmobBannerMaterial(private val adView: AdView) : StripMaterialImpl() {

    override fun destroy() {
        // Whatever thread calls destroy, the teardown runs via mainHandler in this order: detach
        // from the parent, release the inner WebView, pause and destroy, then clear the children.
        // An exception from pause or destroy is printed, and removeAllViews still runs.
        mainHandler.post {
            val parent = adView.parent
            if (parent != null) {
                (parent as ViewGroup).removeView(adView)
            }
            val webView = WebViewHelper.findWebView(adView)
            if (webView != null) {
                WebViewHelper.releaseWebView(webView)
            }
            try {
                adView.pause()
                adView.destroy()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            adView.removeAllViews()
        }
    }

    override fun getAdView(): View {
        return adView
    }

    override fun pause() {
        adView.pause()
    }

    override fun resume() {
        adView.resume()
    }

    override fun getMaterialType(): Int {
        return MaterialType.TYPE_ADMOB_STRIP
    }

    override fun addStrip(viewGroup: ViewGroup): Boolean {
        val adSize = adView.adSize
        val height = adSize.height
        val resources = viewGroup.context.resources
        val one_dp = resources.getDimension(R.dimen.one_dp)
        // The dp height is converted to pixels; for example, BANNER height 50 with one_dp at 3.0
        // px gives 150 px. A non-positive height falls back to WRAP_CONTENT.
        val layoutHeight = if (height > 0) (height * one_dp).toInt() else ViewGroup.LayoutParams.WRAP_CONTENT
        adView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layoutHeight)
        // The view is detached from any previous parent first, because addView throws when the
        // child already has one.
        val parent = adView.parent
        if (parent != null) {
            if (parent is ViewGroup) {
                parent.removeView(adView)
            }
        }
        viewGroup.addView(adView)
        // Undoes the pause applied in AdmobBannerLoader.createMaterial.
        adView.resume()
        onSSPShown()
        return true
    }

}

/*
 * Wraps a loaded MoPub banner view as a displayable strip with a four-hour default expiry.
 * addStrip moves the view into a target layout and calls resume. resume enables autorefresh,
 * resumes the WebView on mainHandler and schedules a check one second later; if that check finds
 * the WebView blank, it detaches the banner and reports failure. pause reverses resume and looks
 * up the WebView if none was supplied. destroy cleans and releases the view on mainHandler and
 * cancels any pending check.
 */
package com.gardavio.android.armada.impl.mopub

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.StripMaterialImpl
import com.gardavio.android.armada.impl.ViewCleaner
import com.gardavio.android.armada.impl.WebViewHelper
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView
import com.torrevio.slice.cut.asmr.StringFog
import java.util.concurrent.TimeUnit

class MoPubBannerStrip(private val bannerView: MoPubView, private var webView: WebView?) : StripMaterialImpl() {

    override fun getAdView(): View {
        return bannerView
    }

    override fun getMaterialType(): Int {
        return MaterialType.TYPE_MOPUB_STRIP
    }

    override fun getDefaultExpireTime(): Long {
        return TimeUnit.HOURS.toMillis(4)
    }

    /**
     * Samples the drawing cache on a 25-pixel grid. For a 300 by 250 cache, that gives 12 by 10
     * samples at x 0 to 275 and y 0 to 225. Any sample that is neither transparent nor opaque
     * black counts as content. A null view, a null cache, a zero size, or a side under 25 pixels
     * (which yields no samples) all count as blank.
     */
    private fun isBlank(webView: WebView?): Boolean {
        if (webView == null) {
            return true
        }
        val drawingCache = webView.drawingCache ?: return true
        val measuredWidth = drawingCache.width
        val measuredHeight = drawingCache.height
        var hasData = false
        if (measuredHeight > 0 && measuredWidth > 0) {
            var curRunColor: Int
            val x = measuredWidth / sampleStep
            val y = measuredHeight / sampleStep
            loop@ for (i in 0 until x) {
                for (l in 0 until y) {
                    curRunColor = drawingCache.getPixel(i * sampleStep, l * sampleStep)
                    if (Color.TRANSPARENT != curRunColor && Color.BLACK != curRunColor) {
                        hasData = true
                        break@loop
                    }
                }
            }
        }
        return !hasData
    }

    /**
     * Does nothing after destroy. A blank banner is reported as failed only while it still has a
     * parent, and it is removed from that parent first.
     */
    private val stripCheckTask = Runnable {
        if (destroyed) {
            return@Runnable
        }

        bannerView?.run {
            val findWebView = WebViewHelper.findWebView(this)
            if (isBlank(findWebView)) {
                val viewParent = parent
                if (viewParent != null) {
                    (viewParent as ViewGroup).removeView(this)
                    onStripFailed(StringFog.decrypt(""))
                }
            }
        }
    }

    override fun addStrip(adLayout: ViewGroup): Boolean {
        // The banner is detached from any previous parent, because a View can have only one;
        // adLayout is then cleared so the banner becomes its only child.
        val parent = bannerView?.parent as ViewGroup?
        if (null != parent) {
            parent.removeView(bannerView)
        }
        adLayout.removeAllViews()
        adLayout.addView(bannerView)
        resume()
        return true
    }

    /**
     * Read by stripCheckTask so that a check still running after destroy does nothing.
     */
    private var destroyed = false

    init {
        // Routes the banner's load, failure and click callbacks to the strip; a null error code
        // becomes an empty string.
        bannerView?.setBannerAdListener(object : MoPubView.BannerAdListener {

            override fun onBannerFailed(bannerView: MoPubView?, errorCode: MoPubErrorCode?) {
                onStripFailed(errorCode?.toString() ?: "")
            }

            override fun onBannerLoaded(bannerView: MoPubView?) {
                onStripLoaded()
            }

            override fun onBannerClicked(bannerView: MoPubView?) {
                onClick()
            }

            override fun onBannerCollapsed(bannerView: MoPubView?) {

            }

            override fun onBannerExpanded(bannerView: MoPubView?) {

            }

        })
    }

    override fun resume() {
        bannerView?.setAutorefreshEnabled(true)

        mainHandler.post {
            try {
                webView?.onResume()
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
        // Each resume schedules one more check, one second later.
        mainHandler.postDelayed(stripCheckTask, 1000)
    }

    override fun pause() {
        bannerView?.setAutorefreshEnabled(false)
        if (null == webView) {
            // The WebView found here is cached in the field and reused by later resume and pause
            // calls.
            webView = WebViewHelper.findWebView(bannerView)
        }

        mainHandler.post {
            try {
                webView?.onPause()
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    override fun destroy() {
        ViewCleaner.clean(bannerView)
        // The listener is cleared immediately, so no banner callbacks arrive after destroy even
        // though the view is released later on mainHandler.
        bannerView?.setBannerAdListener(null)
        mainHandler.post {
            bannerView?.run {
                val findWebView = WebViewHelper.findWebView(this)
                if (null != findWebView) {
                    WebViewHelper.releaseWebView(findWebView)
                }
                destroy()
            }
        }
        destroyed = true
        // Cancels a pending blank check; the destroyed flag covers a check that has already
        // started.
        mainHandler.removeCallbacks(stripCheckTask)
    }

    companion object {

        private const val sampleStep = 25
    }
}

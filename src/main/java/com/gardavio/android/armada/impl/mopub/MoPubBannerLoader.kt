/*
 * Loads one MoPub banner for an ad space. If the MoPub SDK is not ready, it is initialized first,
 * and the banner is then built, sized by style and loaded. Once the SDK reports a load, the code
 * waits 600 ms and searches the view tree for a WebView. It then fixes the banner's size from the
 * ad's dp dimensions and hands a paused MoPubBannerStrip to onLoadSucceed. Failures go to
 * onLoadFailed: when the view can't be built, when loadAd throws, when the SDK reports an error,
 * or when no WebView is found.
 */
package com.gardavio.android.armada.impl.mopub

import android.content.Context
import android.os.Handler
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.StrS
import com.gardavio.android.armada.impl.R
import com.gardavio.android.armada.impl.StrLDTP
import com.gardavio.android.armada.impl.StripLoadImpl
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.common.logging.MoPubLog
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView
import com.torrevio.slice.cut.asmr.StringFog

class MoPubBannerLoader(adSpace: Int, placement: String, horizontalStyle: StrS?)
    : StripLoadImpl(adSpace, placement, horizontalStyle) {

    override fun getSspId(): Int {
        return 5
    }

    override fun getLoaderType(): IMaterialLoaderType {
        return StrLDTP.mp
    }

    override fun supportTimeOut(): Boolean {
        return true
    }

    override fun onTimeOut() {

    }

    override fun getMaxTimeOutTime(): Long {
        return maxTimeOut
    }

    override fun requestMaterial(context: Context, count: Int) {
        // Both branches end in loadBanner; when the SDK is uninitialized, the load waits for the
        // initialization callback rather than starting at once.
        if (!MoPub.isSdkInitialized()) {
            val sdkConfiguration = SdkConfiguration.Builder(getMPlacement())
                    .withLogLevel(MoPubLog.LogLevel.NONE)
                    .build()
            MoPub.initializeSdk(context, sdkConfiguration, object : SdkInitializationListener {
                override fun onInitializationFinished() {
                    loadBanner(context, count)
                }
            })
        } else {
            loadBanner(context, count)
        }
    }

    private fun loadBanner(context: Context, count: Int) {
        MoPubBannerConfig.prepare()
        val banner: MoPubView
        try {
            // Building the view can throw; the exception is reported as a load failure and nothing
            // else runs.
            banner = MoPubView(context)
        } catch (e: Exception) {
            onLoadFailed(e)
            return
        }
        // Autorefresh stays off while the ad sits unused; MoPubBannerStrip.resume turns it back on
        // once the strip is shown.
        banner.setAutorefreshEnabled(false)
        // Only the Banner and Rectangle styles set a size; any other style, or null, keeps the
        // SDK's default size.
        if (StrS.Banner == horizontalStyle) {
            banner.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50)
        } else if (StrS.Rectangle == horizontalStyle) {
            banner.setAdSize(MoPubView.MoPubAdSize.HEIGHT_250)
        }

        // Pixel value of the one_dp dimension, used below to turn the ad's width and height into
        // pixels.
        val oneDp = context.resources!!.getDimension(R.dimen.one_dp)
        banner.setBannerAdListener(object : MoPubView.BannerAdListener {

            override fun onBannerFailed(view: MoPubView?, errorCode: MoPubErrorCode?) {
                // A null error code is reported as an empty string; the failed view is then
                // detached from this listener and destroyed.
                onLoadFailed(errorCode?.toString() ?: "")
                view?.run {
                    this.setBannerAdListener(null)
                    this.destroy()
                }
            }

            override fun onBannerLoaded(view: MoPubView?) {
                // The WebView lookup runs 600 ms after the load callback, on the looper of the
                // thread that created this Handler.
                Handler().postDelayed({
                    val webView = searchWebView(banner)
                    if (webView == null) {
                        onLoadFailed(StringFog.decrypt(""))
                        banner.setBannerAdListener(null)
                        banner.destroy()
                    } else {
                        // The drawing cache is what MoPubBannerStrip.isBlank samples to decide
                        // whether the ad shows anything.
                        webView.isDrawingCacheEnabled = true
                        // For example, a 320 by 50 ad with oneDp of 3.0 gives 960 by 150 pixels;
                        // the height sets both the minimum and the layout height, while the width
                        // matches the parent.
                        val adWidth = banner.adWidth * oneDp
                        val adHeight = banner.adHeight * oneDp
                        // fix adSize
                        banner.minimumHeight = adHeight.toInt()
                        banner.minimumWidth = adWidth.toInt()
                        banner.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, adHeight.toInt())

                        // The strip's init replaces this listener with its own, so later banner
                        // callbacks reach the strip instead of the loader.
                        onLoadSucceed(createStrip(banner, webView))
                    }
                }, 600)
            }

            override fun onBannerClicked(view: MoPubView?) {

            }

            override fun onBannerCollapsed(view: MoPubView?) {

            }

            override fun onBannerExpanded(view: MoPubView?) {

            }

        })

        // The ad unit is set after the listener so every callback from loadAd has a receiver.
        banner.adUnitId = getMPlacement()
        try {
            banner.loadAd()
        } catch (e: Exception) {
            e.printStackTrace()
            onLoadFailed(e)
        }
    }

    /**
     * Depth-first search that returns the first WebView in child order; a child that is a WebView
     * is returned before its own children are searched, and null means none exists.
     */
    private fun searchWebView(viewGroup: ViewGroup): WebView? {
        val childCount = viewGroup.childCount
        for (i in 0 until childCount) {
            val childAt = viewGroup.getChildAt(i)
            if (childAt is WebView) {
                return childAt
            }
            if (childAt is ViewGroup) {
                val viewGroupSearchWebView = searchWebView(childAt)
                if (viewGroupSearchWebView != null) {
                    return viewGroupSearchWebView
                }
            }
        }
        return null
    }

    private fun createStrip(
            bannerView: MoPubView,
            webView: WebView?
    ): MoPubBannerStrip {
        val mopubBannerStrip = MoPubBannerStrip(bannerView, webView)
        // The strip starts paused, with autorefresh off and its WebView paused, until addStrip
        // calls resume.
        mopubBannerStrip.pause()
        return mopubBannerStrip
    }

    companion object {

        /**
         * Ten seconds, returned by getMaxTimeOutTime.
         */
        private var maxTimeOut = 10 * 1000L
    }
}

/*
 * Wraps a loaded cms banner view and its loader as strip material. The constructor takes over the
 * loader's listener and forwards only clicks, through onClick. addStrip places the view into a
 * host container. destroy detaches the listener and then, on the main thread, tracks HTML content
 * and releases both the loader and the view. The expiry comes from the seconds value that
 * CmsBannerLoad parsed.
 */
package com.gardavio.android.armada.impl.cms

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.BannerLoader
import com.android.cms.ads.view.ad.AdView
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.HtmlMaterialTracker
import com.gardavio.android.armada.impl.StripMaterialImpl
import java.util.concurrent.TimeUnit

class CmsBannerMaterial(private val adView: AdView<*>, private val loader: BannerLoader, private val expireSeconds: Int) : StripMaterialImpl() {

    init {
        // This replaces the listener that CmsBannerLoad installed, so load callbacks that arrive
        // after this point are ignored.
        loader.setBannerListener(object : BannerLoader.BannerAdListener {
            override fun onBannerLoaded(
                adView: AdView<*>?,
                extras: MutableMap<String, String>?
            ) {
                /* do nothing */
            }

            override fun onBannerLoadError(error: AdError?) {
                /* do nothing */
            }

            override fun onBannerClicked() {
                    onClick()
            }

        })
    }

    override fun getMaterialType(): Int {
        return MaterialType.TYPE_CMS_BANNER
    }

    override fun getAdView(): View {
        return adView
    }

    /**
     * For example 300 seconds gives 300000 ms, while 0 or a negative value gives 900000 ms.
     */
    override fun getDefaultExpireTime(): Long {
        // 后台无请求时间则15分钟，有时间则根据后台的时间（如果是0的话也是15分钟）
        return if (expireSeconds > 0) TimeUnit.SECONDS.toMillis(expireSeconds.toLong())
        else TimeUnit.MINUTES.toMillis(15)
    }

    /**
     * A View can have only one parent, so the view is first removed from any earlier container;
     * without that, addView would throw IllegalStateException when the banner is moved to a new
     * group.
     */
    override fun addStrip(group: ViewGroup): Boolean {
        (adView.parent as? ViewGroup)?.removeView(adView)
        group.addView(adView)
        return true
    }

    override fun pause() {
        /* do nothing */
    }

    override fun resume() {
        /* do nothing */
    }

    override fun destroy() {
        // The listener is cleared at once so no click reaches onClick after destroy, while the
        // rest of the teardown is deferred.
        loader.setBannerListener(null)
        // Posting to the main looper runs the teardown on the main thread after the current
        // message, even when destroy is called from another thread.
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                // The loader's content goes to HtmlMaterialTracker only when the loader reports
                // both loaded and HTML. This reads loader.material, so it runs before
                // loader.destroy.
                if (loader.isLoaded && loader.isHTML) {
                    HtmlMaterialTracker.track(this@CmsBannerMaterial, loader.material)
                }
                loader.destroy()
                adView.destroy()
            }
        })
    }
}

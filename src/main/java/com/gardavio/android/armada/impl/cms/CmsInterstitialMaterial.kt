/*
 * Wraps a loaded cms InterstitialLoader as popup material. The constructor routes the loader's
 * click and close events to onClick and onClose, and showAsPopup asks the loader to show the ad.
 * destroy detaches the listener and then, on the main thread, tracks HTML content and destroys the
 * loader. The material expires after a fixed 15 minutes.
 */
package com.gardavio.android.armada.impl.cms

import android.os.Handler
import android.os.Looper
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.InterstitialLoader
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.HtmlMaterialTracker
import com.gardavio.android.armada.impl.PopupMaterialImpl
import java.util.concurrent.TimeUnit

class CmsInterstitialMaterial(private val loader: InterstitialLoader) : PopupMaterialImpl() {

    init {
        // This replaces the listener that CmsInterstitialLoad set, so any further load callbacks
        // do nothing.
        loader.setInterstitialListener(object : InterstitialLoader.InterstitialAdListener {
            override fun onInterstitialLoaded(extras: MutableMap<String, String>?) {
                /* do nothing */
            }

            override fun onInterstitialLoadError(error: AdError?) {
                /* do nothing */
            }

            override fun onInterstitialClicked() {
                onClick()
            }

            override fun onInterstitialClosed() {
                onClose()
            }
        })
    }

    override fun getMaterialType(): Int {
        return MaterialType.TYPE_CMS_INTERSTITIAL
    }

    /**
     * Returns true on every call without checking isLoaded.
     */
    override fun showAsPopup(): Boolean {
        loader.show()
        return true
    }

    override fun destroy() {
        // Clearing the listener first stops click and close events from reaching this material
        // once destroy has started.
        loader.setInterstitialListener(null)
        // The rest runs later on the main thread. Tracking reads loader.material, so it comes
        // before loader.destroy.
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                if (loader.isLoaded && loader.isHTML) {
                    HtmlMaterialTracker.track(this@CmsInterstitialMaterial, loader.material)
                }
                loader.destroy()
            }
        })
    }

    override fun getDefaultExpireTime(): Long {
        // A fixed 900000 ms, unlike the banner, which can use a time taken from the load extras.
        return TimeUnit.MINUTES.toMillis(15)
    }

}

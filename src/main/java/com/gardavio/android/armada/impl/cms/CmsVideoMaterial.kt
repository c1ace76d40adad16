package com.gardavio.android.armada.impl.cms

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup

import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.VideoLoader
import com.android.cms.ads.view.ad.AdView
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.StripMaterialImpl

import java.util.concurrent.TimeUnit

/**
 * Cms video material
 */
internal class CmsVideoMaterial(
    private val adView: AdView<*>,
    private val videoLoader: VideoLoader
) : StripMaterialImpl() {

    init {
        videoLoader.videoAdListener = object : VideoLoader.VideoAdListener {
            override fun onVideoAdLoaded(view: AdView<*>?, params: MutableMap<String, String>?) {
            }

            override fun onVideoAdError(error: AdError?) {
            }

            override fun onVideoClicked() {
                onClick()
            }
        }
    }

    /**
     * Get [MaterialType] #MaterialType
     */
    override fun getMaterialType(): Int = MaterialType.TYPE_CMS_VIDEO

    /**
     * Default Expires in 15 min.
     */
    override fun getDefaultExpireTime(): Long {
        return TimeUnit.MINUTES.toMillis(15)
    }

    override fun getAdView(): View = adView

    /**
     * This material handle the logic inner self.
     * @param group [ViewGroup] place to add stip
     * @return True if add to group, False means do not have a display strategy.
     */
    override fun addStrip(group: ViewGroup): Boolean {
        group.addView(adView)
        return true
    }

    override fun destroy() {
        videoLoader.videoAdListener = null
        Handler(Looper.getMainLooper()).post {
            adView.destroy()
            videoLoader.destroy()
        }
    }

    override fun pause() {
        // no-op
    }

    override fun resume() {
        // no-op
    }
}

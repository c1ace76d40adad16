/*
 * Loads Facebook native ads for one placement and turns each loaded NativeAd into a
 * FacebookEmbeddedMaterial. requestMaterial picks a strategy by count: one NativeAd for a single
 * ad, or a NativeAdsManager for several. The strategy's SDK callbacks end in onLoaded, which
 * publishes results through onLoadSucceed or onLoadFailed from LoadImpl. The current strategy is
 * kept in a field so onTimeOut can release it, and each request replaces it.
 */
package com.gardavio.android.armada.impl.facebook

import android.content.Context
import android.content.Intent

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AudienceNetworkActivity
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeAdsManager
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.EbLDTP
import com.gardavio.android.armada.impl.LoadImpl
import com.torrevio.slice.cut.asmr.StringFog

/**
 * Facebook native loader
 */
internal class FacebookNativeLoader(
    adSpace: Int,
    placement: String
) : LoadImpl(adSpace, placement) {

    private var strategy: RequestStrategy? = null

    companion object {

        /**
         * Timeout reported to LoadImpl: 10 * 1000 = 10000 ms, which is 10 seconds.
         */
        private var timeOutMs: Long = 10 * 1000

    }

    override fun getLoaderType(): IMaterialLoaderType = EbLDTP.fb

    override fun getSspId(): Int = 2

    override fun supportTimeOut(): Boolean = true

    override fun getMaxTimeOutTime(): Long = timeOutMs

    override fun requestMaterial(context: Context, requestCount: Int) {
        // Any count of 1 or less, including zero, uses the single-ad strategy. For example, 3 uses
        // NativeAdsManager with a request for 3 ads.
        strategy = if (requestCount > 1) NativeAdsManagerStrategy() else SingleNativeAdStrategy()
        strategy?.load(context, requestCount)
    }

    override fun onTimeOut() {
       // For a single ad this destroys the ad. For the manager it only detaches the listener, so
       // no later result is published.
       strategy?.release()
    }

    private fun buildMaterial(nativeAd: NativeAd?): FacebookEmbeddedMaterial? {
        // Ads that are null or not yet loaded give null. A built material gets a
        // FacebookAdEventListener in place of the loading listener, so later clicks and
        // impressions reach the material.
        return if (nativeAd != null && nativeAd.isAdLoaded) {
            FacebookEmbeddedMaterial(nativeAd).apply {
                nativeAd.setAdListener(FacebookAdEventListener(this))
            }
        } else null
    }

    override fun startCTAActivity(context: Context, intent: Intent) {
        val component = intent.component
        // The extra task flags are added only for the Audience Network activity, before the usual
        // start in LoadImpl.
        if (component != null && component.className == AudienceNetworkActivity::class.java.name) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        }
        super.startCTAActivity(context, intent)
    }


    private abstract inner class RequestStrategy {

        abstract fun load(context: Context, requestCount: Int)

        abstract fun release()

        abstract fun publish()

        /**
         * A known error reports its code and message. A null error falls back to the
         * single-argument onLoadFailed.
         */
        fun handleError(adError: AdError?) {
            adError?.let { error ->
                onLoadFailed(
                    error.errorCode,
                    error.errorMessage
                )
            } ?: onLoadFailed("")
        }

        fun onLoaded() {
            publish()
        }

    }

    private inner class SingleNativeAdStrategy: RequestStrategy() {

        private var nativeAd: NativeAd? = null

        override fun load(context: Context, requestCount: Int) {
            NativeAd(context, mPlacement).also { nativeAd = it }.apply {
                setAdListener(object : NativeAdListener {
                    override fun onMediaDownloaded(ad: Ad?) {
                    }

                    override fun onAdLoaded(ad: Ad?) {
                        onLoaded()
                    }

                    override fun onAdClicked(ad: Ad?) {
                    }

                    override fun onError(ad: Ad?, error: AdError?) {
                        handleError(error)
                    }

                    override fun onLoggingImpression(ad: Ad?) {
                    }
                })

                try {
                    loadAd()
                } catch (e: Exception) {
                    // A synchronous failure from loadAd is reported as the exception's simple
                    // class name followed by its message.
                    onLoadFailed("${e.javaClass.simpleName} ${e.message}")
                }
            }
        }

        override fun release() {
            try {
                nativeAd?.destroy()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
            nativeAd = null
        }

        override fun publish() {
            nativeAd?.let {
                val material = buildMaterial(it)
                if (material != null) {
                    onLoadSucceed(material)
                } else {
                    onLoadFailed(StringFog.decrypt(""))
                }
                // The reference is cleared after publishing so that a later release does not
                // destroy the NativeAd, which the material owns on success.
                nativeAd = null
            } ?: onLoadFailed(StringFog.decrypt(""))
            nativeAd = null
        }
    }

    private inner class NativeAdsManagerStrategy: RequestStrategy() {

        private var adsManager: NativeAdsManager? = null

        override fun load(context: Context, requestCount: Int) {
            NativeAdsManager(context, mPlacement, requestCount).also { adsManager = it }.apply {
                setListener(object : NativeAdsManager.Listener {
                    override fun onAdsLoaded() {
                        onLoaded()
                    }

                    override fun onAdError(error: AdError?) {
                        handleError(error)
                    }
                })
                try {
                    loadAds()
                } catch (e: Exception) {
                    onLoadFailed("${e.javaClass.simpleName} ${e.message}")
                }
            }
        }

        override fun release() {
            adsManager?.setListener(null)
        }

        override fun publish() {
            adsManager?.let {
                val loadedAdsCount = it.uniqueNativeAdCount
                val nativeAdList: MutableList<FacebookEmbeddedMaterial> = mutableListOf()
                // uniqueNativeAdCount bounds the loop, and an out-of-range nextNativeAd stops it
                // early. Unloaded ads are skipped, so 3 ads with one unloaded publish a list of 2.
                for (index in 0 until loadedAdsCount) {
                    val ad: NativeAd = try {
                        //@throws ArrayIndexOutOfBoundsException index out of bounds
                        it.nextNativeAd()
                    } catch (e: ArrayIndexOutOfBoundsException) {
                        e.printStackTrace()
                        break
                    }
                    val material = buildMaterial(ad)
                    if (material != null) {
                        nativeAdList.add(material)
                    }
                }
                // Success needs at least one built material. An empty list is reported as a
                // failure.
                if (nativeAdList.isNotEmpty()) {
                    onLoadSucceed(nativeAdList)
                } else {
                    onLoadFailed(StringFog.decrypt(""))
                }
            } ?: onLoadFailed(StringFog.decrypt(""))
        }

    }
}

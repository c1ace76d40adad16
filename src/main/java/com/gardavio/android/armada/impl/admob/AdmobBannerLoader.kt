/*
 * Loads one Google Mobile Ads banner and hands it to the loader base class as an
 * AdmobBannerMaterial. requestMaterial builds a new AdView, sets up the request and size, and
 * attaches a listener. When the ad loads, createMaterial wraps the view, pauses it, moves its
 * callbacks to an AdmobBannerListener and clears the field, so the next request starts with a new
 * view. Failures from the callback and exceptions thrown by loadAd both reach onLoadFailed.
 */
package com.gardavio.android.armada.impl.admob

import android.content.Context
import android.text.TextUtils
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.StrS
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.StrLDTP
import com.gardavio.android.armada.impl.StripLoadImpl
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.torrevio.slice.cut.asmr.StringFog

class AdmobBannerLoader(adSpace: Int, adsId: String, strS: StrS?) : StripLoadImpl(adSpace, adsId, strS) {

    /**
     * Holds the view only from the request until createMaterial hands it to a material and sets
     * the field back to null.
     */
    private var adView: AdView? = null

    override fun getLoaderType(): IMaterialLoaderType {
        return StrLDTP.am
    }

    override fun requestMaterial(context: Context, number: Int) {
        AdmobConfigHelper.prepare(mPlacement)
        // A view still held here belongs to an earlier request that never reached createMaterial,
        // so it is destroyed before it is replaced.
        if (adView != null) {
            adView!!.destroy()
        }
        val banner = AdView(context)
        this.adView = banner

        val builder = AdRequest.Builder()
        // The test device is added only when ArmadaInitializer supplies a non-empty id.
        if (!TextUtils.isEmpty(ArmadaInitializer.admobDeviceId)) {
            builder.addTestDevice(ArmadaInitializer.admobDeviceId)
        }
        AdmobConfigHelper.prepare(builder)
        val adRequest = builder.build()
        banner.adUnitId = mPlacement

        // Sizes are matched by identity on the inherited size. StrS.Banner gives BANNER (320x50),
        // StrS.Rectangle gives MEDIUM_RECTANGLE (300x250), and null or any other value keeps
        // SMART_BANNER.
        var strSize: AdSize = AdSize.SMART_BANNER

        if (size != null) {
            if (size === StrS.Banner) {
                strSize = AdSize.BANNER
            } else if (size === StrS.Rectangle) {
                strSize = AdSize.MEDIUM_RECTANGLE
            }
        }

        banner.adSize = strSize

        banner.adListener = object : AdListener() {
            override fun onAdOpened() {
                super.onAdOpened()
            }

            override fun onAdClosed() {
                super.onAdClosed()
            }

            override fun onAdLeftApplication() {
                super.onAdLeftApplication()
            }
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                onLoadFailed(errorCode)
                recordErrorCode(StringFog.decrypt(""), errorCode)
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                // createMaterial returns null when the field has already been cleared, and that
                // case is reported as a failure.
                val material = createMaterial()
                if (material != null) {
                    onLoadSucceed(material)
                } else {
                    onLoadFailed(StringFog.decrypt(""))
                }
            }

        }
        // Catching Throwable means errors thrown by loadAd are also reported through onLoadFailed
        // rather than propagated.
        try {
            banner.loadAd(adRequest)
        } catch (e: Throwable) {
            onLoadFailed(e)
        }
    }

    /**
     * The view is paused until AdmobBannerMaterial.addStrip resumes it. The listener swap stops
     * the loader's callbacks from firing again, and clearing the field keeps a later
     * requestMaterial from destroying a view the material now owns.
     */
    private fun createMaterial(): AdmobBannerMaterial? {
        val banner = this.adView
        if (banner != null) {
            val material = AdmobBannerMaterial(banner)
            banner.pause()
            val listener = AdmobBannerListener(material)
            banner.adListener = listener
            this.adView = null
            return material
        }
        return null
    }

    /**
     * Left empty, because supportTimeOut returns false.
     */
    override fun onTimeOut() {
    }

    override fun getSspId(): Int {
        return 4
    }

    override fun getMaxTimeOutTime(): Long {
        return MAX_TIME_OUT_TIME
    }

    override fun supportTimeOut(): Boolean {
        return SUPPORT_TIME_OUT
    }

    /**
     * A zero timeout and a false flag turn timeouts off for this loader.
     */
    companion object {
        private val MAX_TIME_OUT_TIME: Long = 0
        private val SUPPORT_TIME_OUT = false
    }

}

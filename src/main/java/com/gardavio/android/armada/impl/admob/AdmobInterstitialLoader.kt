/*
 * Loads a Google Mobile Ads interstitial and hands it to the base class as an
 * AdmobInterstitialMaterial. Each request creates a new InterstitialAd in the field and attaches a
 * listener. On load, createMaterial wraps the ad only if it reports isLoaded. A failed load clears
 * the field, records the code and reports the failure. Unlike the banner loader, an earlier ad is
 * not destroyed here, and the field is simply overwritten.
 */
package com.gardavio.android.armada.impl.admob

import android.content.Context
import android.text.TextUtils
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.PpLDTP
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.torrevio.slice.cut.asmr.StringFog

class AdmobInterstitialLoader constructor(adSpace: Int, placementId: String) : LoadImpl(adSpace, placementId) {

    override fun getLoaderType(): IMaterialLoaderType {
        return PpLDTP.am
    }

    private var interstitialAd: InterstitialAd? = null

    override fun requestMaterial(context: Context, number: Int) {
        AdmobConfigHelper.prepare(mPlacement)
        // The ad is built with the application context, so it does not hold the caller's context.
        val applicationContext = context.applicationContext
        val ad = InterstitialAd(applicationContext)
        interstitialAd = ad
        ad.adUnitId = mPlacement

        val builder = AdRequest.Builder()
        if (!TextUtils.isEmpty(ArmadaInitializer.admobDeviceId)) {
            builder.addTestDevice(ArmadaInitializer.admobDeviceId)
        }
        AdmobConfigHelper.prepare(builder)
        val adRequest = builder.build()

        ad.adListener = object : AdListener() {
            // When the field was cleared or the ad is not loaded, createMaterial returns null and
            // the load is reported as failed.
            override fun onAdLoaded() {
                super.onAdLoaded()
                val inter = createMaterial()
                if (inter != null) {
                    onLoadSucceed(inter)
                } else {
                    onLoadFailed(StringFog.decrypt(""))
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                // Clearing the field first means createMaterial can never wrap an ad that failed.
                interstitialAd = null
                recordErrorCode(StringFog.decrypt(""), errorCode)
                onLoadFailed(errorCode)
            }
        }
        // Only Exception is caught here, unlike the banner loader's Throwable, so errors thrown by
        // loadAd propagate.
        try {
            ad.loadAd(adRequest)
        } catch (e: Exception) {
            e.printStackTrace()
            onLoadFailed(e)
        }
    }

    /**
     * Replacing the listener sends display callbacks to AdmobInterstitialListener rather than this
     * loader. The field is not cleared afterwards; the next request overwrites it.
     */
    private fun createMaterial(): AdmobInterstitialMaterial? {
        val ad = interstitialAd
        if (ad != null && ad.isLoaded) {
            val material = AdmobInterstitialMaterial(ad)
            val listener = AdmobInterstitialListener(material)
            ad.adListener = listener
            return material
        }
        return null
    }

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

/*
 * Loads a Facebook interstitial for the LoadImpl pipeline and reports the result through
 * onLoadSucceed or onLoadFailed. requestMaterial creates an InterstitialAd, stores it in ad and
 * attaches a listener that handles errors and load completion. buildMaterial then wraps the loaded
 * ad in FbInterstitialMaterial and swaps in an InterstitialListener, which forwards later display,
 * click and dismiss events. A timeout detaches and destroys the pending ad, and startCTAActivity
 * adjusts the launch flags for the SDK's own activity.
 */
package com.gardavio.android.armada.impl.facebook

import android.content.Context
import android.content.Intent
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AudienceNetworkActivity
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.PpLDTP
import com.torrevio.slice.cut.asmr.StringFog

internal class FbInterstitialLoader(
    adSpace: Int,
    placementId: String
) : LoadImpl(adSpace, placementId) {
  override fun getLoaderType(): IMaterialLoaderType {
    return PpLDTP.fb
  }

  private var ad: InterstitialAd? = null

  override fun getMaxTimeOutTime(): Long {
    return timeOutMillis
  }

  override fun supportTimeOut(): Boolean {
    return true
  }

  override fun requestMaterial(context: Context, count: Int) {
    val newAd = InterstitialAd(context, mPlacement)
    ad = newAd
    val listener = object : InterstitialAdListener {
      override fun onInterstitialDisplayed(ad: Ad?) {

      }

      override fun onAdClicked(ad: Ad) {

      }

      override fun onLoggingImpression(ad: Ad) {

      }

      override fun onInterstitialDismissed(ad: Ad?) {

      }

      override fun onError(ad: Ad?, error: AdError?) {
        // Only the ad this loader currently holds is destroyed and cleared; an error from an ad
        // already replaced by a later request leaves the field alone.
        if (ad == this@FbInterstitialLoader.ad) {
          if (this@FbInterstitialLoader.ad != null) {
            this@FbInterstitialLoader.ad?.destroy()
            this@FbInterstitialLoader.ad = null
          }
        }
        if (error != null) {
          onLoadFailed(error.errorCode, error.errorMessage)
          recordErrorCode(StringFog.decrypt(""), error.errorCode)
        } else {
          onLoadFailed("")
        }
      }

      override fun onAdLoaded(ad: Ad?) {
        val material = buildMaterial()
        if (material != null) {
          onLoadSucceed(material)
        } else {
          onLoadFailed(StringFog.decrypt(""))
        }
      }
    }
    newAd.setAdListener(listener)
    newAd.loadAd()
  }

  override fun onTimeOut() {
    ad?.setAdListener(null)
    ad?.destroy()
  }

  private fun buildMaterial(): FbInterstitialMaterial? {
    val interstitialAd = ad
    // Returns null unless the ad reports isAdLoaded, which sends onAdLoaded down the failure path
    // instead.
    return if (interstitialAd?.isAdLoaded == true) {
      val material = FbInterstitialMaterial(interstitialAd)
      interstitialAd.setAdListener(InterstitialListener(material))
      return material
    } else {
      null
    }
  }

  override fun startCTAActivity(context: Context, intent: Intent) {
    // Intents that have no component or class name pass through unchanged.
    intent.component?.className?.let { className ->
      if (className == AudienceNetworkActivity::class.java.name) {
        // NEW_TASK lets the activity start from a non-activity context, and together with
        // MULTIPLE_TASK it always opens a separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
      }
    }
    super.startCTAActivity(context, intent)
  }

  override fun getSspId(): Int {
    return 2
  }

  companion object {
    private var timeOutMillis = 10 * 1000L
  }
}

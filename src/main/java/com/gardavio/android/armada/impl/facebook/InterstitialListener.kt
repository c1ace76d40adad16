/*
 * Forwards a loaded interstitial's display, click and dismiss callbacks to its
 * FbInterstitialMaterial as shown, click and close events; impression, load and error callbacks
 * are ignored.
 */
package com.gardavio.android.armada.impl.facebook

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener

internal class InterstitialListener(private val material: FbInterstitialMaterial) :
    InterstitialAdListener {
  override fun onInterstitialDisplayed(ad: Ad?) {
    material.onSSPShown()
  }

  override fun onAdClicked(ad: Ad?) {
    material.onClick()
  }

  override fun onLoggingImpression(ad: Ad?) {
  }

  override fun onInterstitialDismissed(ad: Ad?) {
    material.onClose()
  }

  override fun onError(ad: Ad?, adError: AdError?) {
  }

  override fun onAdLoaded(ad: Ad?) {
  }
}

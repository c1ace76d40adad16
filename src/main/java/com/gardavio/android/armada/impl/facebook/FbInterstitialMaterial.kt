/*
 * Shows only a loaded ad, and destroys the ad on the main thread.
 */
package com.gardavio.android.armada.impl.facebook

import com.facebook.ads.InterstitialAd
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.PopupMaterialImpl

/**
 * An Audience Network interstitial, shown in the SDK's activity; [InterstitialListener] reports its events.
 */
internal class FbInterstitialMaterial(private val ad: InterstitialAd) : PopupMaterialImpl() {

  override fun getMaterialType(): Int {
    return MaterialType.TYPE_FACEBOOK_POPUP
  }

  override fun showAsPopup(): Boolean {
    // show runs only when isAdLoaded is true, and the result is then whatever show returns.
    return ad.isAdLoaded && ad.show()
  }

  override fun destroy() {
    // Posted on mainHandler, so the ad is destroyed on the main thread whichever thread calls
    // this.
    mainHandler.post { ad.destroy() }
  }
}

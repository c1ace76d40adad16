/*
 * Forwards a loaded Facebook banner's impression and click callbacks to its FbBannerMaterial, and
 * ignores load and error events.
 */
package com.gardavio.android.armada.impl.facebook

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener

internal class BannerListener(private val material: FbBannerMaterial) : AdListener {
  override fun onLoggingImpression(ad: Ad?) {
    material.onSSPShown()
  }

  override fun onAdClicked(ad: Ad?) {
    material.onClick()
  }

  override fun onAdLoaded(ad: Ad?) {
  }

  override fun onError(ad: Ad?, adError: AdError?) {

  }
}

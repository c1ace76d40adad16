/*
 * Loads one Facebook banner per request for the LoadImpl pipeline and reports the result through
 * onLoadSucceed or onLoadFailed. requestMaterial builds an AdView sized from sizeType, keeps it in
 * bannerView and attaches a listener owned by the loader. When the ad loads, buildMaterial wraps
 * that view in FbBannerMaterial, swaps in a BannerListener and drops the loader's reference. On
 * timeout, any view still pending is detached and destroyed.
 */
package com.gardavio.android.armada.impl.facebook

import android.content.Context
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.StrS
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.StrLDTP
import com.torrevio.slice.cut.asmr.StringFog

internal class FbBannerLoader(
    adSpace: Int,
    placementId: String,
    private val sizeType: StrS?
) : LoadImpl(adSpace, placementId) {
  override fun getLoaderType(): IMaterialLoaderType {
    return StrLDTP.fb
  }

  override fun getMaxTimeOutTime(): Long {
    return timeOutMillis
  }

  override fun supportTimeOut(): Boolean {
    return true
  }

  private var bannerView: AdView? = null
  override fun requestMaterial(context: Context, count: Int) {
    // Destroys a view still held from an earlier request, so calling this again does not leave
    // that view alive.
    bannerView?.destroy()
    // Rectangle maps to the 250-high size; Banner, null and any other value fall back to the
    // 50-high banner.
    val adSize =
        when (sizeType) {
          StrS.Banner -> AdSize.BANNER_HEIGHT_50
          StrS.Rectangle -> AdSize.RECTANGLE_HEIGHT_250
          else -> AdSize.BANNER_HEIGHT_50
        }
    val adView = AdView(context, mPlacement, adSize)
    bannerView = adView
    adView.setAdListener(object : AdListener {
      override fun onError(ad: Ad?, adError: AdError?) {
        if (adError != null) {
          onLoadFailed(adError.errorCode)
          recordErrorCode(StringFog.decrypt(""), adError.errorCode)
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

      override fun onAdClicked(ad: Ad?) {}

      override fun onLoggingImpression(ad: Ad?) {}
    })

    adView.loadAd()
  }

  override fun onTimeOut() {
    bannerView?.let {
      it.setAdListener(null)
      it.destroy()
      bannerView = null
    }
  }

  private fun buildMaterial(): FbBannerMaterial? {
    val adView = bannerView
    return if (adView != null) {
      val material = FbBannerMaterial(adView)
      adView.setAdListener(BannerListener(material))
      // Clearing the field hands the view over to the material, so a later onTimeOut or request
      // cannot destroy it.
      bannerView = null
      material
    } else {
      null
    }
  }

  override fun getSspId(): Int {
    return 2
  }

  companion object {
    private var timeOutMillis = 10 * 1000L
  }
}

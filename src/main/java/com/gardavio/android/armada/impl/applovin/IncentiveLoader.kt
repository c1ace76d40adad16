/*
 * Loads an AppLovin rewarded interstitial for the placement held by the LoadImpl base and wraps it
 * in an IncentiveMaterial once preloading succeeds. Each request first mutes the SDK and calls
 * AdSdkBootstrap.instance.prepare(). Load failures pass the SDK's numeric error code to
 * onLoadFailed. Timeout handling is switched off: supportTimeOut is false, the maximum is 0 and
 * onTimeOut does nothing.
 */
package com.gardavio.android.armada.impl.applovin

import android.content.Context
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinSdk
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.IcLDTP
import com.gardavio.android.armada.impl.LoadImpl

class IncentiveLoader internal constructor(adSpace: Int, placement: String) :
  LoadImpl(adSpace, placement) {

  override fun getMaxTimeOutTime(): Long = 0

  override fun getLoaderType(): IMaterialLoaderType = IcLDTP.alv

  override fun getSspId(): Int = 20

  override fun requestMaterial(context: Context, count: Int) {
    val sdk = AppLovinSdk.getInstance(context)
    sdk.settings.isMuted = true
    AdSdkBootstrap.instance.prepare()
    // The count argument is not used, so each call creates one ad object. That same object is
    // handed to the material so it can be shown later.
    val incentivizedAd = AppLovinIncentivizedInterstitial.create(mPlacement, sdk)
    incentivizedAd.preload(object : AppLovinAdLoadListener {
      override fun adReceived(ad: AppLovinAd?) {
        val material = IncentiveMaterial(incentivizedAd)
        onLoadSucceed(material)
      }

      override fun failedToReceiveAd(errorCode: Int) {
        onLoadFailed(errorCode)
      }
    })
  }

  override fun supportTimeOut(): Boolean {
    return false
  }

  override fun onTimeOut() {

  }
}

/*
 * Requests the next AppLovin ad for the placement zone and wraps it in a PopupMaterial, which
 * later displays it in its own interstitial. As with the rewarded loader, the SDK is muted and
 * AdSdkBootstrap.instance.prepare() is called first, and timeout handling is switched off.
 */
package com.gardavio.android.armada.impl.applovin

import android.content.Context
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinSdk
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.PpLDTP
import com.torrevio.slice.cut.asmr.StringFog

class PopupLoader internal constructor(adSpace: Int, placement: String) :
  LoadImpl(adSpace, placement) {

  override fun getMaxTimeOutTime(): Long = 0

  override fun getLoaderType(): IMaterialLoaderType = PpLDTP.alv

  override fun getSspId(): Int = 20

  override fun supportTimeOut(): Boolean {
    return false
  }

  override fun onTimeOut() {
  }

  override fun requestMaterial(context: Context, count: Int) {
    val sdk = AppLovinSdk.getInstance(context)
    sdk.settings.isMuted = true
    AdSdkBootstrap.instance.prepare()
    val appLovinSdk = AppLovinSdk.getInstance(context)
    appLovinSdk.adService.loadNextAdForZoneId(mPlacement, object : AppLovinAdLoadListener {
      override fun adReceived(appLovinAd: AppLovinAd?) {
        // A success callback with a null ad is still reported as a load failure. It carries a
        // string message instead of the numeric code used by failedToReceiveAd.
        if (appLovinAd != null) {
          val material = PopupMaterial(appLovinAd)
          onLoadSucceed(material)
        } else {
          onLoadFailed(StringFog.decrypt(""))
        }
      }

      override fun failedToReceiveAd(errorCode: Int) {
        onLoadFailed(errorCode)
      }
    })
  }
}

/*
 * Displays an already loaded AppLovin ad in an interstitial built on the host context from
 * ArmadaInitializer. Display, hide and click events are forwarded to the PopupMaterialImpl hooks.
 * The default expiry of 86,400,000 ms equals 24 hours.
 */
package com.gardavio.android.armada.impl.applovin

import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinSdk
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.PopupMaterialImpl

class PopupMaterial internal constructor(private val ad: AppLovinAd) : PopupMaterialImpl() {

  override fun getMaterialType(): Int = MaterialType.TYPE_APPLOVIN_POPUP

  override fun getDefaultExpireTime(): Long = 86400000

  override fun showAsPopup(): Boolean {
    val context = ArmadaInitializer.hostContext
    val sdk = AppLovinSdk.getInstance(context)
    val dialog = AppLovinInterstitialAd.create(sdk, context)
    dialog.setAdDisplayListener(object : AppLovinAdDisplayListener {
      override fun adDisplayed(ad: AppLovinAd?) {
        this@PopupMaterial.onSSPShown()
      }

      override fun adHidden(appLovinAd: AppLovinAd?) {
        this@PopupMaterial.onClose()
      }

    })
    dialog.setAdClickListener(object : AppLovinAdClickListener {
      override fun adClicked(appLovinAd: AppLovinAd?) {
        this@PopupMaterial.onClick()
      }

    })
    // The listeners are attached before showAndRender so they are already in place when the ad
    // appears. Any exception from rendering is logged and returned as false, so true only means
    // the call returned normally.
    try {
      dialog.showAndRender(ad)
      return true
    } catch (e: Exception) {
      e.printStackTrace()
      return false
    }

  }

  override fun destroy() {
  }
}

/*
 * Shows a preloaded AppLovin rewarded interstitial and turns the SDK's reward, display and click
 * callbacks into the IncentiveMaterialImpl hooks onRewarded, onDismiss, onSSPShown, onClose and
 * onClick. show tells the caller at once whether display started, and every later outcome arrives
 * through the listeners.
 */
package com.gardavio.android.armada.impl.applovin

import android.content.Context
import android.text.TextUtils
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.IncentiveMaterialImpl
import com.torrevio.slice.cut.asmr.StringFog

class IncentiveMaterial internal constructor(private val interstitial: AppLovinIncentivizedInterstitial) :
  IncentiveMaterialImpl() {

  override fun getMaterialType(): Int = MaterialType.TYPE_APPLOVIN_INCENTIVE

  override fun show(context: Context): Boolean {
    // When the ad is not ready to display, the method returns false without registering any
    // listener.
    if (interstitial.isAdReadyToDisplay) {
      // Shows with the application context rather than the passed context, and passes null in the
      // third listener slot.
      interstitial.show(context.applicationContext,
          object : AppLovinAdRewardListener {
            override fun userRewardVerified(appLovinAd: AppLovinAd?, map: Map<String, String>?) {
              var amountStr: String? = null
              var currency: String? = null
              if (map != null) {
                amountStr = map[StringFog.decrypt("")]
                currency = map[StringFog.decrypt("")]
              }
              // A missing map, a missing or empty amount, or an unparseable amount all leave the
              // amount at 0.0. For example, "2.5" yields 2.5f, while "abc" logs the exception and
              // yields 0.0f.
              var amount = 0.0f
              if (!TextUtils.isEmpty(amountStr)) {
                try {
                  amount = java.lang.Float.parseFloat(amountStr)
                } catch (e: NumberFormatException) {
                  e.printStackTrace()
                }

              }
              // A missing currency becomes an empty string, so onRewarded always receives a
              // non-null value.
              onRewarded(amount, currency ?: "")
            }

            // A rejected reward and a declined view are both reported as onDismiss, while the
            // over-quota and validation-failure callbacks report nothing.
            override fun userRewardRejected(appLovinAd: AppLovinAd?, map: Map<String, String>?) {
              onDismiss()
            }

            override fun userOverQuota(appLovinAd: AppLovinAd?, map: Map<String, String>?) {

            }

            override fun userDeclinedToViewAd(appLovinAd: AppLovinAd?) {
              onDismiss()
            }

            override fun validationRequestFailed(appLovinAd: AppLovinAd?, responseCode: Int) {

            }
          }, null, object : AppLovinAdDisplayListener {
        override fun adDisplayed(appLovinAd: AppLovinAd?) {
          this@IncentiveMaterial.onSSPShown()
        }

        override fun adHidden(appLovinAd: AppLovinAd?) {
          this@IncentiveMaterial.onClose()
        }
      }, object : AppLovinAdClickListener {
        override fun adClicked(appLovinAd: AppLovinAd?) {
          this@IncentiveMaterial.onClick()
        }
      })
      return true
    } else {
      return false
    }
  }

  override fun destroy() {}
}

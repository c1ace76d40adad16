/*
 * Loads a native ad from the CMS ad SDK and reports both the ad and its eCPM to the LoadImpl base.
 * The short requestMaterial delegates to the full overload with the flag off and empty extras.
 * That overload initializes the SDK, attaches the Base64 extras from ExtraParamsBuilder and starts
 * loading. Every callback reports the eCPM outcome before the load outcome.
 */
package com.gardavio.android.armada.impl.cms

import android.content.Context
import android.text.TextUtils
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.AdLoaderFactory
import com.android.cms.ads.loader.NativeLoader
import com.android.cms.ads.model.NativeAd
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.EbLDTP
import com.gardavio.android.armada.impl.LoadImpl
import com.torrevio.slice.cut.asmr.StringFog

class CmsNativeLoader internal constructor(adSpace: Int, placement: String) :
  LoadImpl(adSpace, placement) {

  override fun getMaxTimeOutTime(): Long = 0

  override fun getLoaderType(): IMaterialLoaderType = EbLDTP.cms

  override fun getSspId(): Int = 66

  override fun supportEcpmUpdate(): Boolean {
    return true
  }

  override fun supportTimeOut(): Boolean {
    return false
  }

  override fun onTimeOut() {
  }

  override fun requestMaterial(context: Context, count: Int) {
    requestMaterial(context, count, false, HashMap())
  }

  override fun requestMaterial(context: Context,
      count: Int,
      showEcpm: Boolean,
      extras: Map<String, String>?) {
    CmsSdkInitializer.ensureInitialized()
    val loader = AdLoaderFactory.createNativeLoader()
    loader.setAdUnit(mPlacement)
    val data =
      ExtraParamsBuilder().withFlag(showEcpm).withExtras(extras).build()
    // TextUtils.isEmpty covers both a null result from build and an empty one, and in either case
    // no extra is set.
    if (!TextUtils.isEmpty(data)) {
      loader.setExtra(data)
    }
    loader.setNativeAdListener(object : NativeLoader.NativeAdListener {
      override fun onNativeAdLoaded(ad: NativeAd?, extras: Map<String, String>?) {
        // The eCPM is read from one entry of the callback extras. A missing map, a missing entry
        // or unparseable text gives 0.0, and only a positive value counts. For example, "1.25"
        // reports 1.25, while "0" reports an update failure.
        val ecpm: Double
        if (extras != null) {
          val ecpmStr = extras[StringFog.decrypt("")]
          ecpm = if (ecpmStr != null) {
            try {
              java.lang.Double.parseDouble(ecpmStr)
            } catch (e: NumberFormatException) {
              e.printStackTrace()
              0.0
            }

          } else 0.0
        } else ecpm = 0.0
        if (ecpm > 0) {
          onEcpmUpdated(ecpm)
        } else {
          onEcpmUpdateFailed()
        }
        // A null ad is treated as a load failure, after the eCPM outcome has already been
        // reported.
        if (ad == null) {
          onLoadFailed(StringFog.decrypt(""))
        } else {
          onLoadSucceed(CmsNativeMaterial(ad))
        }
      }

      // An error always reports a failed eCPM update before the load failure, and a null error
      // yields an empty message.
      override fun onNativeAdError(adError: AdError?) {
        onEcpmUpdateFailed()
        if (adError != null) {
          onLoadFailed(adError.errorMessage)
        } else {
          onLoadFailed("")
        }
      }
    })
    loader.loadAd()
  }
}

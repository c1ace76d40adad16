/*
 * Adapts a CMS NativeAd to EmbeddedMaterialImpl by exposing the ad's text and image fields and
 * forwarding impressions and clicks back to the ad. The material expires after 15 minutes. destroy
 * only removes it from EmbeddedMaterialRegistry.
 */
package com.gardavio.android.armada.impl.cms

import android.content.Context
import android.view.View
import com.android.cms.ads.model.NativeAd
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.impl.EmbeddedMaterialRegistry
import java.util.concurrent.TimeUnit

class CmsNativeMaterial internal constructor(private val nativeAd: NativeAd) : EmbeddedMaterialImpl() {

  override fun getIconUrl(): String? {
      if (nativeAd.icon != null) {
        return nativeAd.icon!!.url
      }
      return null
    }

  override fun getBannerUrl(): String? {
      if (nativeAd.main != null) {
        return nativeAd.main!!.url
      }
      return null
    }

  /**
   * Returns the main image's height divided by its width; for example, h 250 and w 500 give 0.5.
   * Without a main image, or when the width is 0 or less, the base class ratio is used, which also
   * avoids dividing by zero.
   */
  override fun getHeightWidthRatio(): Float = if (nativeAd.main != null && nativeAd.main!!.w > 0) {
      nativeAd.main!!.h.toFloat() / nativeAd.main!!.w
    } else {
      super.getHeightWidthRatio()
    }

  override fun getActionTitle(): String? = nativeAd.cta

  override fun getTitle(): String? = nativeAd.title

  override fun getDescription(): String? = nativeAd.desc

  override fun getMaterialType(): Int = MaterialType.TYPE_CMS_NATIVE

  override fun getDefaultExpireTime(): Long = TimeUnit.MINUTES.toMillis(15)

  /**
   * Only a click listener is attached, so the ad is told of the click before the material's own
   * onClick runs. unRegisterView leaves this listener in place.
   */
  override fun registerView(context: Context, target: View): Boolean {
    target.setOnClickListener(ClickListener(this))
    return true
  }

  override fun unRegisterView() {

  }

  override fun onRecordImpression() {
    nativeAd.onExposure()
  }

  override fun destroy() {
    EmbeddedMaterialRegistry.instance.remove(this)
  }

  private class ClickListener internal constructor(private val outer: CmsNativeMaterial) :
    View.OnClickListener {

    override fun onClick(v: View) {
      outer.nativeAd.onClick()
      outer.onClick()
    }
  }
}

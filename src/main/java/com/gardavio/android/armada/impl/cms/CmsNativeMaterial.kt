package com.gardavio.android.armada.impl.cms

import android.content.Context
import android.view.View
import com.android.cms.ads.model.NativeAd
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.impl.EmbeddedMaterialRegistry
import java.util.concurrent.TimeUnit

class CmsNativeMaterial internal constructor(private val nativeAd: NativeAd) : EmbeddedMaterialImpl() {

  override val iconUrl: String?
    get() {
      if (nativeAd.icon != null) {
        return nativeAd.icon!!.url
      }
      return null
    }

  override val bannerUrl: String?
    get() {
      if (nativeAd.main != null) {
        return nativeAd.main!!.url
      }
      return null
    }

  override val heightWidthRatio: Float
    get() = if (nativeAd.main != null && nativeAd.main!!.w > 0) {
      nativeAd.main!!.h.toFloat() / nativeAd.main!!.w
    } else {
      super.heightWidthRatio
    }

  override val actionTitle: String?
    get() = nativeAd.cta

  override val title: String?
    get() = nativeAd.title

  override val description: String?
    get() = nativeAd.desc

  override val materialType: Int
    get() = MaterialType.TYPE_CMS_NATIVE

  override val defaultExpireTime: Long
    get() = TimeUnit.MINUTES.toMillis(15)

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

/*
 * Wraps a loaded Facebook AdView as a strip material. It supplies the view, the expiry times and
 * the material type, attaches the view to a host container, and tears the view down on the main
 * thread.
 */
package com.gardavio.android.armada.impl.facebook

import android.view.View
import android.view.ViewGroup
import com.facebook.ads.AdView
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.StripMaterialImpl

internal class FbBannerMaterial(private val adView: AdView) : StripMaterialImpl() {
  override fun getAdView(): View {
    return adView
  }

  override fun getDefaultExpireTime(): Long {
    // 30 minutes in milliseconds.
    return 30 * 60 * 1000L
  }

  override fun getValidTime(): Long {
    // 3 hours in milliseconds.
    return 3 * 60 * 60 * 1000L
  }

  override fun getMaterialType(): Int {
    return MaterialType.TYPE_FACEBOOK_STRIP
  }

  override fun addStrip(container: ViewGroup): Boolean {
    adView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    container.addView(adView)
    return true
  }

  override fun pause() {
  }

  override fun resume() {
  }

  override fun destroy() {
    adView.disableAutoRefresh()
    // Removal and destroy are posted to mainHandler, so they run later and may happen after this
    // method returns.
    mainHandler.post(object : Runnable {
      override fun run() {
        val parent = adView.parent
        if (parent != null) {
          (parent as ViewGroup).removeView(adView)
        }
        try {
          adView.destroy()
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }
    })
  }
}

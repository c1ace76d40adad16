/*
 * Only the leave-application callback is overridden; AdListener's other callbacks keep their
 * defaults.
 */
package com.gardavio.android.armada.impl.admob

import com.google.android.gms.ads.AdListener

/**
 * Events of a loaded AdMob banner: leaving the app is a click (the banner reports itself shown
 * when it is added).
 */
class AdmobBannerListener(private val material: AdmobBannerMaterial) : AdListener() {

    override fun onAdLeftApplication() {
        material.onClick()
    }
}

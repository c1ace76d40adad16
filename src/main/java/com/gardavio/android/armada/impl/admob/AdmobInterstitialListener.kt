/*
 * Maps three AdListener callbacks onto the material's report methods, which post them to its
 * listener on the main thread.
 */
package com.gardavio.android.armada.impl.admob

import com.google.android.gms.ads.AdListener

/**
 * Events of a shown AdMob interstitial: opened is shown, leaving the app is a click.
 */
class AdmobInterstitialListener(private val material: AdmobInterstitialMaterial) : AdListener() {

    override fun onAdOpened() {
        material.onSSPShown()
    }

    override fun onAdLeftApplication() {
        material.onClick()
    }

    override fun onAdClosed() {
        material.onClose()
    }
}

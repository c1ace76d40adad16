/*
 * Wraps an AdMob InterstitialAd and shows it only once the SDK reports it loaded.
 */
package com.gardavio.android.armada.impl.admob

import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.PopupMaterialImpl
import com.google.android.gms.ads.InterstitialAd

/**
 * An AdMob interstitial; [AdmobInterstitialListener] reports its events.
 */
class AdmobInterstitialMaterial(private val ad: InterstitialAd) : PopupMaterialImpl() {

    override fun getMaterialType(): Int {
        return MaterialType.TYPE_ADMOB_POPUP
    }

    override fun showAsPopup(): Boolean {
        // While the ad is not loaded, nothing is shown and the caller gets false.
        if (!ad.isLoaded) {
            return false
        }
        ad.show()
        return true
    }
}

/*
 * Wraps a MoPub interstitial as a popup material. The constructor installs a listener that turns
 * the interstitial's shown, clicked and dismissed callbacks into the material's own events.
 * Showing the popup defers to the interstitial's own show.
 */
package com.gardavio.android.armada.impl.mopub

import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.PopupMaterialImpl
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial

/**
 * A MoPub interstitial: shown, clicked and dismissed are reported as the material's events.
 */
class MoPubInterstitialMaterial(private val interstitial: MoPubInterstitial) : PopupMaterialImpl() {

    init {
        // The listener is installed at construction, so callbacks are reported from the first
        // show. Loaded and failed callbacks are ignored here.
        interstitial.setInterstitialAdListener(object : MoPubInterstitial.InterstitialAdListener {
            override fun onInterstitialLoaded(interstitial: MoPubInterstitial?) {
            }

            override fun onInterstitialFailed(interstitial: MoPubInterstitial?, errorCode: MoPubErrorCode?) {
            }

            override fun onInterstitialShown(interstitial: MoPubInterstitial?) {
                onSSPShown()
            }

            override fun onInterstitialClicked(interstitial: MoPubInterstitial?) {
                onClick()
            }

            override fun onInterstitialDismissed(interstitial: MoPubInterstitial?) {
                onClose()
            }
        })
    }

    override fun getMaterialType(): Int {
        return MaterialType.TYPE_MOPUB_POPUP
    }

    /**
     * Returns the interstitial's own answer, so false means it did not show.
     */
    override fun showAsPopup(): Boolean {
        return interstitial.show()
    }
}

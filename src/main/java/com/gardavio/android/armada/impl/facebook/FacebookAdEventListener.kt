/*
 * Forwards a loaded Facebook native ad's click and impression callbacks to its
 * FacebookEmbeddedMaterial. Error, load and media-download events are ignored, since
 * FacebookNativeLoader installs this listener only after loading.
 */
package com.gardavio.android.armada.impl.facebook

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAdListener

/**
 * Facebook material event listener
 */
internal class FacebookAdEventListener(private val material: FacebookEmbeddedMaterial) :
    NativeAdListener {

    override fun onError(ad: Ad?, error: AdError?) {

    }

    override fun onMediaDownloaded(ad: Ad?) {

    }

    override fun onAdLoaded(ad: Ad?) {

    }

    override fun onAdClicked(ad: Ad?) {
        material.onClick()
    }

    override fun onLoggingImpression(ad: Ad?) {
        material.onSSPShown()
    }
}

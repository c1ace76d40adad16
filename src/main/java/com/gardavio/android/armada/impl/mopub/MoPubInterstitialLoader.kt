/*
 * Loads one MoPub interstitial for an ad space, initializing the MoPub SDK first when it is not
 * ready. The result is reported through onLoadSucceed or onLoadFailed. The newest interstitial is
 * kept in a field: the load callback wraps it in MoPubInterstitialMaterial, and destroy detaches
 * and destroys it on the main thread. Timeouts are not supported, and getMaxTimeOutTime returns
 * zero.
 */
package com.gardavio.android.armada.impl.mopub

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.PpLDTP
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.common.logging.MoPubLog
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial

class MoPubInterstitialLoader(adSpace: Int, placement: String) : LoadImpl(adSpace, placement) {

    /**
     * Overwritten by every loadInterstitial, so only the most recent interstitial is wrapped on
     * load and released by destroy.
     */
    private var interstitial: MoPubInterstitial? = null

    override fun getSspId(): Int {
        return 5
    }

    override fun supportTimeOut(): Boolean {
        return false
    }

    override fun getMaxTimeOutTime(): Long {
        return 0L
    }

    override fun getLoaderType(): IMaterialLoaderType {
        return PpLDTP.mp
    }

    override fun requestMaterial(context: Context, count: Int) {
        if (!MoPub.isSdkInitialized()) {
            val sdkConfiguration = SdkConfiguration.Builder(getMPlacement())
                    .withLogLevel(MoPubLog.LogLevel.NONE)
                    .build()
            MoPub.initializeSdk(context, sdkConfiguration, object : SdkInitializationListener {
                override fun onInitializationFinished() {
                    // The load starts only after SDK initialization finishes; when the SDK is
                    // already initialized, it starts at once.
                    loadInterstitial(context, count)
                }
            })
        } else {
            loadInterstitial(context, count)
        }
    }

    private fun loadInterstitial(context: Context, count: Int) {
        MoPubBannerConfig.prepare()
        val interstitial = MoPubInterstitial(context, getMPlacement())
        this.interstitial = interstitial

        interstitial.setInterstitialAdListener(object : MoPubInterstitial.InterstitialAdListener {

            override fun onInterstitialLoaded(interstitial: MoPubInterstitial?) {
                // Wraps the field rather than the callback argument, so if a later request
                // replaced the field, the newer interstitial is the one wrapped.
                this@MoPubInterstitialLoader.interstitial?.run {
                    onLoadSucceed(MoPubInterstitialMaterial(this))
                }
            }

            override fun onInterstitialFailed(interstitial: MoPubInterstitial?, errorCode: MoPubErrorCode?) {
                // A null error code is reported as an empty string.
                onLoadFailed(errorCode?.toString() ?: "")
            }

            override fun onInterstitialShown(interstitial: MoPubInterstitial?) {

            }

            override fun onInterstitialClicked(interstitial: MoPubInterstitial?) {

            }

            override fun onInterstitialDismissed(interstitial: MoPubInterstitial?) {

            }

        })

        interstitial.load()
    }

    override fun onTimeOut() {

    }

    override fun destroy() {
        // Runs on the main looper; the listener is cleared before destroy so no callbacks follow,
        // and any exception from destroy is caught and printed.
        Handler(Looper.getMainLooper()).post {
            interstitial?.setInterstitialAdListener(null)
            try {
                interstitial?.destroy()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Runs right away, before the posted release task has executed.
        super.destroy()
    }
}

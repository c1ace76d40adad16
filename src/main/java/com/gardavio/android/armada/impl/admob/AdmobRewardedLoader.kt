/*
 * Loads a rewarded video through the RewardedVideoAd singleton from MobileAds. Because that one
 * instance is shared, a companion flag records whether an ad is on screen. AdmobRewardedMaterial
 * sets the flag in show and clears it on close, and requestMaterial refuses to load while it is
 * set. Load success is posted to the main looper. The resulting material then installs itself as
 * the instance's listener, so later display callbacks go to it instead of this loader.
 */
package com.gardavio.android.armada.impl.admob

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.IcLDTP
import com.gardavio.android.armada.impl.LoadImpl
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.torrevio.slice.cut.asmr.StringFog

class AdmobRewardedLoader constructor(adSpace: Int, placement: String) : LoadImpl(adSpace, placement) {

    /**
     * Supplies the main looper to the base class in place of its default.
     */
    override fun getLooper(): Looper? {
        return Looper.getMainLooper()
    }

    override fun getLoaderType(): IMaterialLoaderType {
        return IcLDTP.adm
    }

    override fun requestMaterial(context: Context, number: Int) {
        AdmobConfigHelper.prepare(mPlacement)
        // The rewarded ad instance is shared, so no new load while one is on screen
        if (sIsShowing) {
            onLoadFailed(StringFog.decrypt(""))
            return
        }
        // Assigning the listener below replaces any listener a previous AdmobRewardedMaterial set
        // on the same singleton.
        val rewardedAd = MobileAds.getRewardedVideoAdInstance(context)

        rewardedAd.rewardedVideoAdListener = object : RewardedVideoAdListener {

            // These empty callbacks are required by the interface; display events are handled by
            // the material once it replaces this listener.
            override fun onRewardedVideoAdOpened() {
            }

            override fun onRewardedVideoStarted() {
            }

            override fun onRewardedVideoAdClosed() {
            }

            override fun onRewardedVideoCompleted() {
            }

            override fun onRewardedVideoAdLeftApplication() {
            }

            override fun onRewarded(rewardItem: RewardItem) {
            }

            // Posting to the main looper makes onLoadSucceed, and the material constructor that
            // reassigns the listener, run on the main thread.
            override fun onRewardedVideoAdLoaded() {
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        onLoadSucceed(AdmobRewardedMaterial(rewardedAd))
                    }
                })
            }

            // This failure is reported without recordErrorCode, unlike the banner and interstitial
            // loaders.
            override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
                onLoadFailed(errorCode)
            }
        }

        val builder = AdRequest.Builder()
        if (!TextUtils.isEmpty(ArmadaInitializer.admobDeviceId)) {
            builder.addTestDevice(ArmadaInitializer.admobDeviceId)
        }
        AdmobConfigHelper.prepare(builder)
        try {
            // The placement is passed as the ad unit id on each load, because the shared instance
            // is not bound to one unit. Exceptions become load failures.
            rewardedAd.loadAd(mPlacement, builder.build())
        } catch (e: Exception) {
            onLoadFailed(e)
        }
    }

    override fun onTimeOut() {
    }

    override fun getSspId(): Int {
        return 4
    }

    override fun getMaxTimeOutTime(): Long {
        return MAX_TIME_OUT_TIME
    }

    override fun supportTimeOut(): Boolean {
        return SUPPORT_TIME_OUT
    }

    companion object {
        private val SUPPORT_TIME_OUT = false
        private val MAX_TIME_OUT_TIME: Long = 0
        /**
         * Public accessor over sIsShowing. AdmobRewardedMaterial writes it around display, and
         * requestMaterial reads the backing field.
         */
        var isShowing: Boolean
            get() = sIsShowing
            set(showing) {
                sIsShowing = showing
            }
        private var sIsShowing: Boolean = false
    }

}

/*
 * Shows a loaded rewarded video and turns SDK callbacks into base-class events. Its init block
 * registers it as the shared instance's listener. show marks the loader's showing flag. On close,
 * it reports a dismiss only if no reward arrived, clears the flag, then reports the close.
 */
package com.gardavio.android.armada.impl.admob

import android.content.Context
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.IncentiveMaterialImpl
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.safedk.android.internal.special.SpecialsBridge

class AdmobRewardedMaterial(private val adInstance: RewardedVideoAd) : IncentiveMaterialImpl(), RewardedVideoAdListener {

    override fun getMaterialType(): Int {
        return MaterialType.TYPE_ADMOB_REWARDED
    }

    /**
     * Set by onRewarded and read on close. It is never reset, so each material tracks a single
     * showing.
     */
    private var mHasRewarded: Boolean = false

    init {
        adInstance.rewardedVideoAdListener = this
    }

    /**
     * When the ad is not loaded, this returns false and leaves the showing flag untouched.
     */
    override fun show(context: Context): Boolean {
        val isLoaded = adInstance.isLoaded
        if (isLoaded) {
            SpecialsBridge.rewardedVideoAdShow(adInstance)
            AdmobRewardedLoader.isShowing = true
        }
        return isLoaded
    }

    /**
     * Empty, so the shared RewardedVideoAd instance is never destroyed through a material.
     */
    override fun destroy() {

    }

    override fun onRewardedVideoAdClosed() {
        // A close without a reward counts as a dismiss. The showing flag is cleared before
        // onClose, so a load triggered from onClose is not refused.
        if (!mHasRewarded) {
            onDismiss()
        }
        AdmobRewardedLoader.isShowing = false
        onClose()
    }

    override fun onRewardedVideoAdLeftApplication() {
        onClick()
    }

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
    }

    override fun onRewardedVideoAdLoaded() {
    }

    override fun onRewardedVideoAdOpened() {
        onSSPShown()
    }

    override fun onRewarded(rewardItem: RewardItem?) {
        mHasRewarded = true
        if (rewardItem != null) {
            // The integer amount is passed as a float. A null item is still reported as a reward,
            // with amount 0.
            onRewarded(rewardItem.amount.toFloat(), rewardItem.type)
        } else {
            onRewarded(0f, "")
        }
    }

    override fun onRewardedVideoStarted() {
    }

    override fun onRewardedVideoCompleted() {
    }

}

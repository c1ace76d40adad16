package com.safedk.android.internal.special;

import com.google.android.gms.ads.reward.RewardedVideoAd;

/** Stand-in for SafeDK's SpecialsBridge: not the real SDK; a call made through it is the plain call. */
public final class SpecialsBridge {

    private SpecialsBridge() {
    }

    public static void rewardedVideoAdShow(RewardedVideoAd ad) {
        ad.show();
    }
}

package com.google.android.gms.ads.reward;

/**
 * Stand-in for Google Mobile Ads' RewardItem: not the real SDK. The reward an ad unit pays is set on
 * the ad server, which the stand-in has not: its rewarded ad pays amount 0 of type "".
 */
public final class RewardItem {

    /**
     * A class here; the SDK's RewardItem is an interface.
     */
    private final int amount;
    private final String type;

    RewardItem(int amount, String type) {
        this.amount = amount;
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public String getType() {
        return type;
    }
}

package com.google.android.gms.ads.reward;

import android.content.Context;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Stand-in for Google Mobile Ads' RewardedVideoAd (the API before 20.0): not the real SDK; nothing
 * goes to a network and no video plays. It loads and shows as the stand-in InterstitialAd does; once
 * opened it calls back opened, started, completed and rewarded (see RewardItem), then left
 * application on a click and closed on dismissal.
 */
public final class RewardedVideoAd {

    private final InterstitialAd ad;
    private RewardedVideoAdListener listener;

    /**
     * Made directly here; the SDK's RewardedVideoAd is an interface obtained from MobileAds.
     */
    public RewardedVideoAd(Context context) {
        ad = new InterstitialAd(context);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (listener != null) {
                    listener.onRewardedVideoAdFailedToLoad(errorCode);
                }
            }

            @Override
            public void onAdOpened() {
                if (listener != null) {
                    listener.onRewardedVideoAdOpened();
                    listener.onRewardedVideoStarted();
                    listener.onRewardedVideoCompleted();
                    listener.onRewarded(new RewardItem(0, ""));
                }
            }

            @Override
            public void onAdLeftApplication() {
                if (listener != null) {
                    listener.onRewardedVideoAdLeftApplication();
                }
            }

            @Override
            public void onAdClosed() {
                if (listener != null) {
                    listener.onRewardedVideoAdClosed();
                }
            }
        });
    }

    public RewardedVideoAdListener getRewardedVideoAdListener() {
        return listener;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        ad.setAdUnitId(adUnitId);
        ad.loadAd(request);
    }

    public boolean isLoaded() {
        return ad.isLoaded();
    }

    public void show() {
        ad.show();
    }
}

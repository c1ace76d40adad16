package com.applovin.adview;

import android.content.Context;
import com.applovin.sdk.AppLovinSdk;

/** Stand-in for the AppLovin SDK's AppLovinInterstitialAd (before MAX): not the real SDK; makes its dialogs. */
public final class AppLovinInterstitialAd {

    private AppLovinInterstitialAd() {
    }

    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog(context);
    }
}

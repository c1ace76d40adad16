package com.applovin.sdk;

/** Stand-in for the AppLovin SDK's AppLovinAdDisplayListener: not the real SDK. */
public interface AppLovinAdDisplayListener {

    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}

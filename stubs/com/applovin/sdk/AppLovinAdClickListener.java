package com.applovin.sdk;

/** Stand-in for the AppLovin SDK's AppLovinAdClickListener: not the real SDK. */
public interface AppLovinAdClickListener {

    void adClicked(AppLovinAd ad);
}

package com.applovin.sdk;

/** Stand-in for the AppLovin SDK's AppLovinAdLoadListener: not the real SDK. */
public interface AppLovinAdLoadListener {

    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}

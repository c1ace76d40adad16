package com.facebook.ads;

/** Stand-in for Audience Network's InterstitialAdListener: not the real SDK. */
public interface InterstitialAdListener extends AdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}

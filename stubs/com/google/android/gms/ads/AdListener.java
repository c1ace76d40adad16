package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' AdListener (the API before 20.0): not the real SDK; every callback is empty. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}

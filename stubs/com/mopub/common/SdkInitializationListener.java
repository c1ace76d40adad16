package com.mopub.common;

/** Stand-in for the MoPub SDK's SdkInitializationListener: not the real SDK. */
public interface SdkInitializationListener {

    void onInitializationFinished();
}

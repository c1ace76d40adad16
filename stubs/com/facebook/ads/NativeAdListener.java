package com.facebook.ads;

/** Stand-in for Audience Network's NativeAdListener: not the real SDK; the stand-in has no media to download. */
public interface NativeAdListener extends AdListener {

    void onMediaDownloaded(Ad ad);
}

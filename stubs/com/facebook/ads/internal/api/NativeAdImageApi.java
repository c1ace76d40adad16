package com.facebook.ads.internal.api;

/** Stand-in for Audience Network's NativeAdImageApi: not the real SDK; the image of a native ad. */
public interface NativeAdImageApi {

    String getUrl();
}

/*
 * Each call returns a new, unconfigured loader; none is cached.
 */
package com.android.cms.ads.loader;

/** Stand-in for the cms ads SDK's AdLoaderFactory: not the real SDK. */
public final class AdLoaderFactory {

    private AdLoaderFactory() {
    }

    public static BannerLoader createBannerLoader() {
        return new BannerLoader();
    }

    public static InterstitialLoader createInterstitialLoader() {
        return new InterstitialLoader();
    }

    public static NativeLoader createNativeLoader() {
        return new NativeLoader();
    }

    public static NotificationLoader createNotificationLoader() {
        return new NotificationLoader();
    }

    public static VideoLoader createVideoLoader() {
        return new VideoLoader();
    }
}

package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for Audience Network's NativeAdsManager: not the real SDK; nothing goes to a network.
 * loadAds fills as many native ads (see NativeAd) as were asked for and calls back on the main
 * looper (onAdError when no placement id was given); nextNativeAd hands them out in turn.
 */
public final class NativeAdsManager {

    public interface Listener {

        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private final Context context;
    private final String placementId;
    private final int count;
    private Listener listener;
    private NativeAd[] ads = new NativeAd[0];
    private int next;

    public NativeAdsManager(Context context, String placementId, int count) {
        this.context = context;
        this.placementId = placementId;
        this.count = count;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // With no listener nothing is filled and getUniqueNativeAdCount stays 0; the SDK's
            // manager loads either way.
            if (listener == null) {
                return;
            }
            if (TextUtils.isEmpty(placementId)) {
                listener.onAdError(AdError.noPlacement());
                return;
            }
            ads = new NativeAd[count];
            for (int i = 0; i < count; i++) {
                ads[i] = new NativeAd(context, placementId);
                ads[i].loaded = true;
            }
            next = 0;
            listener.onAdsLoaded();
        });
    }

    public int getUniqueNativeAdCount() {
        return ads.length;
    }

    /** @throws ArrayIndexOutOfBoundsException when all loaded ads were handed out */
    public NativeAd nextNativeAd() {
        return ads[next++];
    }
}

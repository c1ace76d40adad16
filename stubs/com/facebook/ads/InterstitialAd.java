package com.facebook.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for Audience Network's InterstitialAd: not the real SDK; nothing goes to a network. A
 * load calls back loaded on the main looper (onError when no placement id was given); show() starts
 * AudienceNetworkActivity through the context the ad was made with, which shows the ad.
 */
public final class InterstitialAd implements Ad {

    private final Context context;
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    String getPlacementId() {
        return placementId;
    }

    InterstitialAdListener getListener() {
        return listener;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // With no listener the load is dropped and isAdLoaded stays false; the SDK's
            // InterstitialAd loads either way.
            if (listener == null) {
                return;
            }
            if (TextUtils.isEmpty(placementId)) {
                listener.onError(this, AdError.noPlacement());
                return;
            }
            loaded = true;
            listener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        AudienceNetworkActivity.showing = this;
        context.startActivity(new Intent(context, AudienceNetworkActivity.class));
        return true;
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }
}

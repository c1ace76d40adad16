package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * Stand-in for Google Mobile Ads' InterstitialAd (the API before 20.0): not the real SDK; nothing
 * goes to a network. A load calls back loaded on the main looper (failed with
 * ERROR_CODE_INVALID_REQUEST when no ad unit id was set); show() puts a full-screen dialog with the
 * ad unit id up and calls back opened; a click on it calls back left application, its dismissal closed.
 */
public final class InterstitialAd {

    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener listener = adListener;
            if (listener == null) {
                return;
            }
            // A missing ad unit id fails through the listener here; the SDK's InterstitialAd
            // throws IllegalStateException from loadAd instead.
            if (TextUtils.isEmpty(adUnitId)) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                return;
            }
            loaded = true;
            listener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        // Shown as a dialog on the ad's own context, unlike the SDK, which starts its own
        // activity.
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView content = new TextView(context);
        content.setText(adUnitId);
        content.setOnClickListener(v -> {
            if (adListener != null) {
                adListener.onAdLeftApplication();
            }
        });
        dialog.setContentView(content);
        dialog.setOnDismissListener(d -> {
            if (adListener != null) {
                adListener.onAdClosed();
            }
        });
        dialog.show();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onAdOpened();
            }
        });
    }
}

package com.google.android.gms.ads.reward;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;
import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for Google Mobile Ads' RewardedVideoAd (the API before 20.0): not the real SDK; nothing
 * goes to a network and no video plays. A load calls back loaded on the main looper (failed with
 * ERROR_CODE_INVALID_REQUEST when no ad unit id was given); show() puts a full-screen dialog with
 * the ad unit id up and calls back opened, started, completed and rewarded (see RewardItem); a click
 * on it calls back left application, its dismissal closed.
 */
public final class RewardedVideoAd {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private String adUnitId;
    private boolean loaded;

    public RewardedVideoAd(Context context) {
        this.context = context;
    }

    public RewardedVideoAdListener getRewardedVideoAdListener() {
        return listener;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        mainHandler.post(() -> {
            if (listener == null) {
                return;
            }
            if (TextUtils.isEmpty(adUnitId)) {
                listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                return;
            }
            this.adUnitId = adUnitId;
            loaded = true;
            listener.onRewardedVideoAdLoaded();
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
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView content = new TextView(context);
        content.setText(adUnitId);
        content.setOnClickListener(v -> {
            if (listener != null) {
                listener.onRewardedVideoAdLeftApplication();
            }
        });
        dialog.setContentView(content);
        dialog.setOnDismissListener(d -> {
            if (listener != null) {
                listener.onRewardedVideoAdClosed();
            }
        });
        dialog.show();
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewardedVideoCompleted();
                listener.onRewarded(new RewardItem(0, ""));
            }
        });
    }
}

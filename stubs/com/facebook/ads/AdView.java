package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for Audience Network's banner AdView: not the real SDK; nothing goes to a network. A
 * load fills the view, as high as the size asked for, with its placement id and calls back loaded
 * on the main looper (onError when no placement id was given); attached to a window it logs an
 * impression, and a click on it calls back clicked.
 */
public final class AdView extends FrameLayout implements Ad {

    private final String placementId;
    private final AdSize adSize;
    private AdListener listener;
    private boolean loaded;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked(this);
            }
        });
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // With no listener the load is dropped and the view stays empty; the SDK's AdView
            // loads either way.
            if (listener == null) {
                return;
            }
            if (TextUtils.isEmpty(placementId)) {
                listener.onError(this, AdError.noPlacement());
                return;
            }
            removeAllViews();
            TextView content = new TextView(getContext());
            content.setText(placementId);
            float density = getResources().getDisplayMetrics().density;
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (adSize.getHeight() * density)));
            loaded = true;
            listener.onAdLoaded(this);
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Logged on attach alone; the SDK logs an impression only when the ad is seen.
        if (loaded && listener != null) {
            listener.onLoggingImpression(this);
        }
    }

    /** The stand-in never refreshes. */
    public void disableAutoRefresh() {
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }
}

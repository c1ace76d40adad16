package com.android.cms.ads.loader;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;
import com.android.cms.ads.MobAds;
import com.android.cms.ads.exception.AdError;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the cms ads SDK's InterstitialLoader: not the real SDK; a load fills as AbstractLoader
 * says; show() puts a full-screen dialog with the ad unit up, a click on it calls back clicked and
 * its dismissal closed. Its ads are not HTML.
 */
public final class InterstitialLoader extends AbstractLoader {

    public interface InterstitialAdListener {

        void onInterstitialLoaded(Map<String, String> extras);

        void onInterstitialLoadError(AdError error);

        void onInterstitialClicked();

        void onInterstitialClosed();
    }

    private InterstitialAdListener listener;

    InterstitialLoader() {
    }

    public void setInterstitialListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    void onFilled(Context context) {
        if (listener != null) {
            listener.onInterstitialLoaded(new HashMap<>());
        }
    }

    @Override
    void onError(AdError error) {
        if (listener != null) {
            listener.onInterstitialLoadError(error);
        }
    }

    public void show() {
        if (!loaded) {
            return;
        }
        Context context = MobAds.getContext();
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView content = new TextView(context);
        content.setText(adUnit);
        content.setOnClickListener(v -> {
            if (listener != null) {
                listener.onInterstitialClicked();
            }
        });
        dialog.setContentView(content);
        dialog.setOnDismissListener(d -> {
            if (listener != null) {
                listener.onInterstitialClosed();
            }
        });
        dialog.show();
    }

    public boolean isHTML() {
        return false;
    }

    /** The HTML material of an HTML ad: none. */
    public Object getMaterial() {
        return null;
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }
}

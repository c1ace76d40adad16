package com.android.cms.ads.loader;

import android.content.Context;
import com.android.cms.ads.exception.AdError;
import com.android.cms.ads.model.NativeAd;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the cms ads SDK's NativeLoader: not the real SDK; a load hands its listener a NativeAd of the ad unit (see AbstractLoader). */
public final class NativeLoader extends AbstractLoader {

    public interface NativeAdListener {

        void onNativeAdLoaded(NativeAd ad, Map<String, String> extras);

        void onNativeAdError(AdError error);
    }

    private NativeAdListener listener;

    NativeLoader() {
    }

    public void setNativeAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    @Override
    void onFilled(Context context) {
        if (listener != null) {
            listener.onNativeAdLoaded(new NativeAd(adUnit), new HashMap<>());
        }
    }

    @Override
    void onError(AdError error) {
        if (listener != null) {
            listener.onNativeAdError(error);
        }
    }
}

package com.android.cms.ads.loader;

import android.content.Context;
import com.android.cms.ads.exception.AdError;
import com.android.cms.ads.view.ad.AdView;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the cms ads SDK's BannerLoader: not the real SDK; a load hands its listener an AdView
 * showing the ad unit (see AbstractLoader), and a click on that view calls back clicked. Its ads are
 * not HTML.
 */
public final class BannerLoader extends AbstractLoader {

    public interface BannerAdListener {

        void onBannerLoaded(AdView<?> adView, Map<String, String> extras);

        void onBannerLoadError(AdError error);

        void onBannerClicked();
    }

    private BannerAdListener listener;

    BannerLoader() {
    }

    public void setBannerListener(BannerAdListener listener) {
        this.listener = listener;
    }

    @Override
    void onFilled(Context context) {
        if (listener != null) {
            listener.onBannerLoaded(new AdView<>(context, adUnit, () -> {
                if (listener != null) {
                    listener.onBannerClicked();
                }
            }), new HashMap<>());
        }
    }

    @Override
    void onError(AdError error) {
        if (listener != null) {
            listener.onBannerLoadError(error);
        }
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

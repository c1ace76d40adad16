package com.android.cms.ads.loader;

import android.content.Context;
import com.android.cms.ads.exception.AdError;
import com.android.cms.ads.view.ad.AdView;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the cms ads SDK's VideoLoader: not the real SDK; no video plays. A load hands its
 * listener an AdView showing the ad unit (see AbstractLoader), and a click on that view calls back clicked.
 */
public final class VideoLoader extends AbstractLoader {

    public interface VideoAdListener {

        void onVideoAdLoaded(AdView<?> videoView, Map<String, String> extras);

        void onVideoAdError(AdError error);

        void onVideoClicked();
    }

    private VideoAdListener listener;

    VideoLoader() {
    }

    public VideoAdListener getVideoAdListener() {
        return listener;
    }

    public void setVideoAdListener(VideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    void onFilled(Context context) {
        if (listener != null) {
            listener.onVideoAdLoaded(new AdView<>(context, adUnit, () -> {
                if (listener != null) {
                    listener.onVideoClicked();
                }
            }), new HashMap<>());
        }
    }

    @Override
    void onError(AdError error) {
        if (listener != null) {
            listener.onVideoAdError(error);
        }
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }
}

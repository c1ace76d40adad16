package com.android.cms.ads.loader;

import android.content.Context;
import com.android.cms.ads.exception.AdError;

/**
 * Stand-in for the cms ads SDK's NotificationLoader: not the real SDK; a load fills as AbstractLoader
 * says; show() posts no notification and calls back exposure on the main looper.
 */
public final class NotificationLoader extends AbstractLoader {

    public interface NotificationListener {

        void onLoadSuccess();

        void onLoadError(AdError error);

        void onNotificationClicked();

        void onNotificationExposure();
    }

    private NotificationListener listener;

    NotificationLoader() {
    }

    public void setNotificationListener(NotificationListener listener) {
        this.listener = listener;
    }

    @Override
    void onFilled(Context context) {
        if (listener != null) {
            listener.onLoadSuccess();
        }
    }

    @Override
    void onError(AdError error) {
        if (listener != null) {
            listener.onLoadError(error);
        }
    }

    public void show() {
        if (!loaded) {
            return;
        }
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onNotificationExposure();
            }
        });
    }
}

package com.applovin.adview;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

/**
 * Stand-in for the AppLovin SDK's AppLovinInterstitialAdDialog (before MAX): not the real SDK.
 * showAndRender puts a full-screen dialog with the ad's zone id up and calls back displayed on the
 * main looper; a click on it calls back clicked, its dismissal hidden.
 */
public final class AppLovinInterstitialAdDialog {

    private final Context context;
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdClickListener clickListener;

    AppLovinInterstitialAdDialog(Context context) {
        this.context = context;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener displayListener) {
        this.displayListener = displayListener;
    }

    public void setAdClickListener(AppLovinAdClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void showAndRender(AppLovinAd ad) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView content = new TextView(context);
        // This stub shows only the zone id as text, whereas the AppLovin SDK renders the ad's own
        // creative.
        content.setText(ad.getZoneId());
        content.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.adClicked(ad);
            }
        });
        dialog.setContentView(content);
        dialog.setOnDismissListener(d -> {
            if (displayListener != null) {
                displayListener.adHidden(ad);
            }
        });
        dialog.show();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (displayListener != null) {
                displayListener.adDisplayed(ad);
            }
        });
    }
}

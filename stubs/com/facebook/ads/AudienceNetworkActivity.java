package com.facebook.ads;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for Audience Network's AudienceNetworkActivity: not the real SDK. Shows the interstitial
 * ad last shown (its placement id) full screen and calls back displayed and impression; a click on
 * it calls back clicked, and its finishing dismissed.
 */
public class AudienceNetworkActivity extends Activity {

    static InterstitialAd showing;

    private InterstitialAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = showing;
        showing = null;
        if (ad == null) {
            finish();
            return;
        }
        TextView content = new TextView(this);
        content.setText(ad.getPlacementId());
        content.setOnClickListener(v -> {
            if (ad.getListener() != null) {
                ad.getListener().onAdClicked(ad);
            }
        });
        setContentView(content);
        if (ad.getListener() != null) {
            ad.getListener().onInterstitialDisplayed(ad);
            ad.getListener().onLoggingImpression(ad);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ad != null && isFinishing() && ad.getListener() != null) {
            ad.getListener().onInterstitialDismissed(ad);
        }
    }
}

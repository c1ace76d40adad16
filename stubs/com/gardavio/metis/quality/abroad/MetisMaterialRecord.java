// Stand-in for the maker's ad-quality library (com.gardavio.metis), which no registry serves:
// a small working replacement written from armada's calls.
package com.gardavio.metis.quality.abroad;

import android.view.View;

import com.gardavio.metis.quality.model.AdRequestStateMessage;

import java.lang.ref.WeakReference;

/**
 * Life of one shown material: exposures, clicks and its end.
 */
public class MetisMaterialRecord {

    private final int adId;
    private final AdRequestStateMessage request;
    private WeakReference<View> adView;
    private int exposures;
    private int sdkExposures;
    private int clicks;
    private boolean destroyed;

    public MetisMaterialRecord(int adId, AdRequestStateMessage request) {
        this.adId = adId;
        this.request = request;
    }

    public void setAdView(View view) {
        adView = new WeakReference<>(view);
    }

    public void onExpose() {
        exposures++;
    }

    public void onSDKExpose() {
        sdkExposures++;
    }

    public void onClicked() {
        clicks++;
    }

    public void onDestory() {
        destroyed = true;
        adView = null;
    }
}

package com.android.cms.ads.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.android.cms.ads.MobAds;
import com.android.cms.ads.exception.AdError;

/**
 * Stand-in for what the cms ads SDK's loaders share: not the real SDK; nothing goes to a network. A
 * load fills on the main looper with what the request gave (its ad unit) and no extras, or fails
 * with AdError.NO_AD_UNIT / NOT_INITIALIZED.
 */
public abstract class AbstractLoader {

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    String adUnit;
    boolean loaded;

    AbstractLoader() {
    }

    public void setAdUnit(String adUnit) {
        this.adUnit = adUnit;
    }

    /** The extra parameters are for the ad server, which the stand-in has not. */
    public void setExtra(String extra) {
    }

    public void loadAd() {
        mainHandler.post(() -> {
            Context context = MobAds.getContext();
            if (context == null) {
                onError(new AdError(AdError.NOT_INITIALIZED, "MobAds.init was not called"));
            } else if (TextUtils.isEmpty(adUnit)) {
                onError(new AdError(AdError.NO_AD_UNIT, "no ad unit"));
            } else {
                loaded = true;
                onFilled(context);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    abstract void onFilled(Context context);

    abstract void onError(AdError error);
}

package com.android.cms.ads;

import android.content.Context;

/**
 * Stand-in for the cms ads SDK's MobAds: not the real SDK. init keeps the context its loaders make
 * their views and dialogs with; the server URLs of the options are not used, as nothing goes to a
 * network. Before init every load fails (AdError.NOT_INITIALIZED).
 */
public final class MobAds {

    public interface Options {

        String getCdnBaseUrl();

        String getApiBaseUrl();
    }

    private static volatile Context context;

    private MobAds() {
    }

    public static void init(Context context, Options options) {
        MobAds.context = context;
    }

    /** The context init was given; null before init. */
    public static Context getContext() {
        return context;
    }
}

/*
 * Int constants returned by getMaterialType, one per network and form, numbered 1 to 18 without
 * gaps. The private constructor keeps the holder from being instantiated.
 */
package com.gardavio.android.armada.api;

/**
 * The kind of a material, by network and form.
 */
public final class MaterialType {
    public static final int TYPE_FACEBOOK_EMBEDDED = 1;
    public static final int TYPE_FACEBOOK_POPUP = 2;
    public static final int TYPE_FACEBOOK_STRIP = 3;
    public static final int TYPE_ADMOB_EMBEDDED = 4;
    public static final int TYPE_ADMOB_POPUP = 5;
    public static final int TYPE_ADMOB_STRIP = 6;
    public static final int TYPE_ADMOB_REWARDED = 7;
    public static final int TYPE_MOPUB_EMBEDDED = 8;
    public static final int TYPE_MOPUB_STRIP = 9;
    public static final int TYPE_FLURRY_EMBEDDED = 10;
    public static final int TYPE_APPLOVIN_POPUP = 11;
    public static final int TYPE_APPLOVIN_INCENTIVE = 12;
    public static final int TYPE_CMS_NATIVE = 13;
    public static final int TYPE_CMS_BANNER = 14;
    public static final int TYPE_CMS_INTERSTITIAL = 15;
    public static final int TYPE_CMS_VIDEO = 16;
    public static final int TYPE_CMS_NOTIFICATION = 17;
    /**
     * MOPUB_POPUP sits at 18, apart from the other MOPUB kinds at 8 and 9, so the numbers do not
     * group by network.
     */
    public static final int TYPE_MOPUB_POPUP = 18;

    private MaterialType() {
    }
}

// Stands in for the ad-funnel data points ("R" data points) of the maker's libraries: the event
// names that RDPHelper records, and the key of the ad space in each record.
package com.r_dp;

public final class RDPConst {
    public static final String R_DP_ADSPACE = "ad_space";

    public static final String R_DP_AD_FEATURE_PV = "r_ad_feature_pv";
    public static final String R_DP_AD_SHOULD_SHOW = "r_ad_should_show";
    public static final String R_DP_AD_SHOULD_SHOW_UNIQUE = "r_ad_should_show_unique";
    public static final String R_DP_AD_SHOWN = "r_ad_shown";
    public static final String R_DP_AD_SHOWN_UNIQUE = "r_ad_shown_unique";
    public static final String R_DP_AD_LOAD_FAIL = "r_ad_load_fail";
    public static final String R_DP_AD_CLICK = "r_ad_click";
    public static final String R_DP_AD_CLOSE = "r_ad_close";
}

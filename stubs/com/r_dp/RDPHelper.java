// Stands in for the ad-funnel data points of the maker's libraries: each step of an ad space's
// funnel becomes one record, the app's values plus the space under RDPConst.R_DP_ADSPACE, handed
// to the assist that init() was given (dropped before that).
package com.r_dp;

import java.util.HashMap;
import java.util.Map;

public final class RDPHelper {

    public static RDPAssist sRDPAssist;

    private static final RDPHelper sInstance = new RDPHelper();

    public static RDPHelper getInstance() {
        return sInstance;
    }

    public void init(RDPAssist assist) {
        sRDPAssist = assist;
    }

    public void recordAdFeaturePV(int space, Map<String, Object> values) {
        record(RDPConst.R_DP_AD_FEATURE_PV, space, values);
    }

    public void recordAdShouldShow(int space, Map<String, Object> values) {
        record(RDPConst.R_DP_AD_SHOULD_SHOW, space, values);
    }

    public void recordAdShouldShowUnique(int space, Map<String, Object> values) {
        record(RDPConst.R_DP_AD_SHOULD_SHOW_UNIQUE, space, values);
    }

    public void recordAdShown(int space, Map<String, Object> values) {
        record(RDPConst.R_DP_AD_SHOWN, space, values);
    }

    public void recordAdShownUnique(int space, Map<String, Object> values) {
        record(RDPConst.R_DP_AD_SHOWN_UNIQUE, space, values);
    }

    public void recordAdLoadFail(int space, Map<String, Object> values) {
        record(RDPConst.R_DP_AD_LOAD_FAIL, space, values);
    }

    public void recordAdClick(int space, Map<String, Object> values) {
        record(RDPConst.R_DP_AD_CLICK, space, values);
    }

    public void recordAdClose(int space, Map<String, Object> values) {
        record(RDPConst.R_DP_AD_CLOSE, space, values);
    }

    private static void record(String event, int space, Map<String, Object> values) {
        RDPAssist assist = sRDPAssist;
        if (assist != null) {
            Map<String, Object> params = new HashMap<>(values);
            params.put(RDPConst.R_DP_ADSPACE, space);
            assist.record(event, params);
        }
    }
}

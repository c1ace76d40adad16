// Stands in for the ad-funnel data points of the maker's libraries: the app's side, where
// RDPHelper's records go (the app subclasses it).
package com.r_dp;

import java.util.Map;

public abstract class RDPAssist {

    /** One record: event is an RDPConst event name, params carry RDPConst.R_DP_ADSPACE. */
    public abstract void record(String event, Map<String, Object> params);
}

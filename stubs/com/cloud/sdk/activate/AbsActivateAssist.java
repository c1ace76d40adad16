// Stands in for the activation client's assist of the maker's cloud SDK: what the app hands the
// client for an activation request.
package com.cloud.sdk.activate;

import android.content.Context;

import com.nip.p.TrustMeta;

import java.util.List;

public abstract class AbsActivateAssist {
    public abstract TrustMeta getTrustMeta();
    public abstract String getUUID();
    public abstract String getAppName();
    public abstract Context getContext();
    public abstract String getIdentifier();
    public abstract boolean isDebugMode();
    public abstract String getServerAddress();
    public abstract String getRecommendChannelCode();
    public abstract String getChannelCode();
    public abstract List<KVParam> getOtherParams();
    public abstract String getSO();
    public abstract String getAID();
}

// Stands in for the privacy-policy component of the maker's libraries: the user's consent, kept in
// the app's preferences. Until the user accepts the policy, neither usage data nor personalised
// ads are allowed; after it, each follows its own setting (on unless the user turned it off).
// Each change of what is allowed is handed to the app's assist. The policy pages are the URLs
// that the assist gives for the device's region (its country: the US, the EEA, or other), shown
// by the browser.
package com.policy.components.info;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.policy.components.info.util.DevMode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PrivacyPolicyHelper {

    private static final String TAG = "PrivacyPolicy";
    private static final String PREFS = "privacy_policy";
    private static final String KEY_ACCEPTED = "accepted";
    private static final String KEY_DP_COLLECT = "dp_collect";
    private static final String KEY_SUBSCRIBE_AD = "subscribe_advertisement";
    // the EU countries, Iceland, Liechtenstein and Norway
    private static final Set<String> EEA = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO"));

    private static PrivacyPolicyHelper sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private IPrivacyPolicyAssist mAssist;

    private PrivacyPolicyHelper(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** One helper for the running application. */
    public static synchronized PrivacyPolicyHelper getInst(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new PrivacyPolicyHelper(context);
        }
        return sInstance;
    }

    public static void initialize(Application app, IPrivacyPolicyAssist assist) {
        getInst(app).mAssist = assist;
    }

    public boolean isAccepted() {
        return mPrefs.getBoolean(KEY_ACCEPTED, false);
    }

    /** Whether to show the policy dialog: until the user accepts. */
    public boolean needShow() {
        return !isAccepted();
    }

    public void acceptPrivacyPolicy() {
        mPrefs.edit().putBoolean(KEY_ACCEPTED, true).apply();
        log("accepted");
        if (mAssist != null) {
            mAssist.allowPersonalizedDPCollect(isDPCollectEnabled());
            mAssist.allowPersonalizedMaterial(isSubscribeAdvertisementEnabled());
        }
    }

    public boolean isDPCollectEnabled() {
        return isAccepted() && mPrefs.getBoolean(KEY_DP_COLLECT, true);
    }

    public void setDPCollectEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_DP_COLLECT, enabled).apply();
        log("DP collect " + enabled);
        if (mAssist != null) {
            mAssist.allowPersonalizedDPCollect(isDPCollectEnabled());
        }
    }

    public boolean isSubscribeAdvertisementEnabled() {
        return isAccepted() && mPrefs.getBoolean(KEY_SUBSCRIBE_AD, true);
    }

    public void setSubscribeAdvertisementEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_SUBSCRIBE_AD, enabled).apply();
        log("subscribe advertisement " + enabled);
        if (mAssist != null) {
            mAssist.allowPersonalizedMaterial(isSubscribeAdvertisementEnabled());
        }
    }

    public void startUserAgreementActivity() {
        if (mAssist != null) {
            startBrowser(mAssist.getUserAgreementURL());
        }
    }

    public void startPrivacyPolicyActivity() {
        if (mAssist != null) {
            startBrowser(mAssist.getPrivacyPolicyURL());
        }
    }

    public void recordDP(String type, String eventName, String value) {
        if (mAssist != null) {
            mAssist.recordDP(type, eventName, value);
        }
    }

    public void recordDP(String type, String eventName, Map<String, String> value) {
        if (mAssist != null) {
            mAssist.recordDP(type, eventName, new HashMap<String, Object>(value));
        }
    }

    private void startBrowser(IRegionURL url) {
        String country = mContext.getResources().getConfiguration().getLocales().get(0).getCountry()
                .toUpperCase(Locale.US);
        String page = "US".equals(country) ? url.getUS() : EEA.contains(country) ? url.getEEA() : url.getOther();
        log("open " + page);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(page)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private static void log(String message) {
        if (DevMode.isSEnable()) {
            Log.d(TAG, message);
        }
    }
}

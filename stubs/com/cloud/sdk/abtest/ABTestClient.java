// Stands in for the A/B test client of the maker's cloud SDK. Once it has the device's token and
// the server's address, it asks the app's back-end server which experiment the device is in for
// each diversion triggered (POST /abtest/diversion with {"token", "pkg", "identifier",
// "diversions": [...]}; the answer maps a diversion to {"experiment", "params": {key: value}}, a
// diversion left out has no experiment for the device). The answers are kept in the app's
// preferences, so they hold across starts and without a network.
package com.cloud.sdk.abtest;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.cloud.basic.log.TLog;
import com.cloud.basic.net.ServerClient;
import com.nip.p.TrustMeta;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;

public class ABTestClient {

    private static final String TAG = "ABTestClient";
    private static final String PREFS = "cloud_abtest";
    private static final String KEY_EXPERIMENTS = "experiments";

    private static final ABTestClient sInstance = new ABTestClient();
    private static boolean sDebug;

    private final ExecutorService mWorker = ServerClient.newWorker(TAG);
    private final Set<String> mDiversions = new LinkedHashSet<>();
    private SharedPreferences mPrefs;
    private JSONObject mExperiments = new JSONObject();
    private String mPkg;
    private String mIdentifier;
    private String mToken;
    private String mServer;

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    public static ABTestClient getInstance() {
        return sInstance;
    }

    /** trustMeta is not sent: the stand-in's server protocol has no field for it. */
    public synchronized void initialize(Application app, String pkg, String identifier, TrustMeta trustMeta,
                                        ArrayList<String> autoTriggerDiversions) {
        mPkg = pkg;
        mIdentifier = identifier;
        mPrefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            mExperiments = new JSONObject(mPrefs.getString(KEY_EXPERIMENTS, "{}"));
        } catch (JSONException e) {
            mExperiments = new JSONObject();
        }
        triggerDiversion(autoTriggerDiversions);
    }

    /** Asks the server about every diversion triggered so far. */
    public synchronized void triggerTokenUpdate(String token, String serverAddress) {
        mToken = token;
        mServer = serverAddress;
        request(new ArrayList<>(mDiversions));
    }

    public synchronized void triggerDiversion(ArrayList<String> diversions) {
        mDiversions.addAll(diversions);
        request(diversions);
    }

    public synchronized String getParamValue(String key, String defaultValue) {
        for (Iterator<String> it = mExperiments.keys(); it.hasNext(); ) {
            JSONObject params = mExperiments.optJSONObject(it.next()).optJSONObject("params");
            if (params != null && params.has(key)) {
                return params.optString(key);
            }
        }
        return defaultValue;
    }

    public synchronized boolean belongsToExperiment(String diversion) {
        return mExperiments.has(diversion);
    }

    /** The experiments that the device is in, sorted and joined by commas. */
    public synchronized String getExperimentMark() {
        Set<String> marks = new TreeSet<>();
        for (Iterator<String> it = mExperiments.keys(); it.hasNext(); ) {
            marks.add(mExperiments.optJSONObject(it.next()).optString("experiment"));
        }
        return String.join(",", marks);
    }

    private void request(final List<String> diversions) {
        if (mToken == null || mToken.isEmpty() || mServer == null || diversions.isEmpty()) {
            return;
        }
        final String token = mToken;
        final String server = mServer;
        mWorker.execute(() -> {
            ServerClient.Result result;
            try {
                JSONObject body = new JSONObject().put("token", token).put("pkg", mPkg)
                        .put("identifier", mIdentifier).put("diversions", new JSONArray(diversions));
                result = ServerClient.post(server, -1, "/abtest/diversion", body);
                if (result.isOk()) {
                    answered(diversions, new JSONObject(result.body));
                } else if (sDebug) {
                    TLog.d(TAG, "diversions " + diversions + ": HTTP " + result.code);
                }
            } catch (JSONException e) {
                TLog.w(TAG, "diversions " + diversions, e);
            }
        });
    }

    private synchronized void answered(List<String> diversions, JSONObject answer) throws JSONException {
        for (String diversion : diversions) {
            JSONObject experiment = answer.optJSONObject(diversion);
            if (experiment == null) {
                mExperiments.remove(diversion);
            } else {
                mExperiments.put(diversion, experiment);
            }
        }
        mPrefs.edit().putString(KEY_EXPERIMENTS, mExperiments.toString()).apply();
        if (sDebug) {
            TLog.d(TAG, "experiments " + mExperiments);
        }
    }
}

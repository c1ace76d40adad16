// Stands in for the push platform of the maker's cloud libraries. The app's back-end server (not
// rebuilt; its address comes from the platform) is asked over HTTP:
// - POST /opa/bind {"channel", "pushToken", "type", "extra", "branchSwitch", + the device fields}
//   binds a push token (e.g. the FCM one) to the device, once the device has its token;
// - POST /opa/pull {+ the device fields, "switches"} fetches the messages waiting for the device,
//   answered {"messages": [{"meta": {PushMeta's fields}, "data": any JSON}]}; each message whose
//   meta.dataType a receiver registered for goes to that receiver on the main thread, with its
//   data as JSON text. It pulls at the start and at each activation, while the A/B-tested setting
//   KEY_PULL_SWITCH is "true".
// The device fields are "token", "userId", "appName", "appVersion", "region", "channelCode",
// "recommendChannel", "experimentMark", "vip", "adsVersion".
package com.cloud.opa;

import android.os.Handler;
import android.os.Looper;

import com.cloud.basic.log.TLog;
import com.cloud.basic.net.ServerClient;
import com.cloud.opa.platform.IPlatform;
import com.cloud.opa.platform.IPreference;
import com.google.gson.Gson;
import com.nip.e.BindType;
import com.nip.e.Channel;
import com.nip.e.DataType;
import com.nip.s.PushMeta;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class Opa {

    static final String TAG = "Opa";
    public static final String KEY_PULL_SWITCH = "opa_pull";
    static final String PREF_SWITCHES = "opa_switches";
    static final String PREF_BRANCH_SWITCH = "opa_branch_switch";

    private static final Opa sInstance = new Opa();

    private final ExecutorService mWorker = ServerClient.newWorker(TAG);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, OpaHelper.Receiver> mReceivers = new HashMap<>();
    private final List<JSONObject> mPendingBinds = new ArrayList<>();
    IPlatform mPlatform;
    IPreference mPreference;
    OpaHelper.NotificationClickListener mClickListener;
    private boolean mStarted;

    public static Opa getInstance() {
        return sInstance;
    }

    public void initPlatform(IPlatform platform) {
        mPlatform = platform;
    }

    public void initPreference(IPreference preference) {
        mPreference = preference;
    }

    public static void start() {
        synchronized (sInstance) {
            sInstance.mStarted = true;
        }
        sInstance.pull();
    }

    synchronized void register(DataType[] types, OpaHelper.Receiver receiver) {
        for (DataType type : types) {
            mReceivers.put(type.name(), receiver);
        }
    }

    void onActivated() {
        List<JSONObject> binds;
        synchronized (this) {
            binds = new ArrayList<>(mPendingBinds);
            mPendingBinds.clear();
        }
        for (JSONObject bind : binds) {
            post("/opa/bind", bind);
        }
        pull();
    }

    void bind(Channel channel, String pushToken, Object extra, BindType type) {
        if (pushToken == null || pushToken.isEmpty()) {
            return;
        }
        JSONObject bind = new JSONObject();
        try {
            bind.put("channel", channel.name()).put("pushToken", pushToken).put("type", type.name())
                    .put("extra", extra == null ? null : String.valueOf(extra))
                    .put("branchSwitch", mPreference.get(PREF_BRANCH_SWITCH, -1));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (hasToken()) {
            post("/opa/bind", bind);
        } else {
            synchronized (this) {
                mPendingBinds.add(bind);
            }
        }
    }

    private void pull() {
        synchronized (this) {
            if (!mStarted || !hasToken() || !"true".equals(mPlatform.getCompassValue(KEY_PULL_SWITCH, "false"))) {
                return;
            }
        }
        JSONObject request = new JSONObject();
        try {
            request.put("switches", new JSONObject(OpaHelper.getCurrentSwitchSetting()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        post("/opa/pull", request);
    }

    private boolean hasToken() {
        String token = mPlatform == null ? null : mPlatform.getToken();
        return token != null && !token.isEmpty();
    }

    // Adds the device fields to body and posts it on the worker; a pull's messages are delivered.
    private void post(final String path, final JSONObject body) {
        final IPlatform platform = mPlatform;
        String userId = null;
        try {
            // the host keeps the user id in its own preferences; one it can't read is not sent
            userId = platform.getUserId();
        } catch (RuntimeException e) {
            TLog.w(TAG, "user id", e);
        }
        try {
            body.put("token", platform.getToken()).put("userId", userId)
                    .put("appName", platform.getAppName()).put("appVersion", platform.getAppVersion())
                    .put("region", platform.getRegion()).put("channelCode", platform.getChannelCode())
                    .put("recommendChannel", platform.getRecommendChannel())
                    .put("experimentMark", platform.getExperimentMark()).put("vip", platform.isVip())
                    .put("adsVersion", platform.getAdsVersion());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        final String server = platform.getServerAddress();
        mWorker.execute(() -> {
            ServerClient.Result result = ServerClient.post(server, -1, path, body);
            TLog.d(TAG, path + ": HTTP " + result.code);
            if (result.isOk() && path.equals("/opa/pull")) {
                try {
                    deliver(new JSONObject(result.body).optJSONArray("messages"));
                } catch (JSONException e) {
                    TLog.w(TAG, "pull answer", e);
                }
            }
        });
    }

    private void deliver(JSONArray messages) throws JSONException {
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            final PushMeta meta = new Gson().fromJson(message.getJSONObject("meta").toString(), PushMeta.class);
            final String data = String.valueOf(message.opt("data"));
            final OpaHelper.Receiver receiver;
            synchronized (this) {
                receiver = mReceivers.get(meta.getDataType());
            }
            if (receiver != null) {
                mMainHandler.post(() -> receiver.onNewEvent(meta, data));
            }
        }
    }
}

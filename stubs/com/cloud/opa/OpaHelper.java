// Stands in for the push platform of the maker's cloud libraries: the app's calls into it (see
// Opa). Shows and clicks are recorded through the platform's record() (type "opa", names
// "push_show" and "push_click"); the switch settings are kept in the platform's preference.
package com.cloud.opa;

import com.google.gson.Gson;
import com.nip.e.ActStatus;
import com.nip.e.BindType;
import com.nip.e.Channel;
import com.nip.e.DataType;
import com.nip.e.EdStatus;
import com.nip.s.PushMeta;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class OpaHelper {

    /** Gets each new message of the data types that it registered for. */
    public interface Receiver {
        void onNewEvent(PushMeta meta, Object data);
    }

    /** Handles a click on a notification of the platform; says what the click did. */
    public interface NotificationClickListener {
        ActStatus.Info onClickNotification(PushMeta meta, Object data);
    }

    public static void onActivateSuccess() {
        Opa.getInstance().onActivated();
    }

    public static void registerTypesAndListener(DataType[] types, Receiver receiver) {
        Opa.getInstance().register(types, receiver);
    }

    public static void setNotificationClickListener(NotificationClickListener listener) {
        Opa.getInstance().mClickListener = listener;
    }

    /**
     * A click on a platform message that another channel (e.g. FCM) delivered: data is the
     * message as the pull gives it, {"meta": {...}, "data": ...}.
     */
    public static void processThirdPartyClickData(String data) {
        PushMeta meta;
        String messageData;
        try {
            JSONObject message = new JSONObject(data);
            meta = new Gson().fromJson(message.getJSONObject("meta").toString(), PushMeta.class);
            messageData = String.valueOf(message.opt("data"));
        } catch (JSONException e) {
            return;
        }
        NotificationClickListener listener = Opa.getInstance().mClickListener;
        ActStatus.Info info = listener == null ? null : listener.onClickNotification(meta, messageData);
        recordClick(ActStatus.CLICK, info, meta);
    }

    public static void recordShow(EdStatus status, EdStatus.Info info, PushMeta meta) {
        record("push_show", status.getContent(), info == null ? null : info.getContent(), meta);
    }

    public static void recordClick(ActStatus status, ActStatus.Info info, PushMeta meta) {
        record("push_click", status.getContent(), info == null ? null : info.getContent(), meta);
    }

    private static void record(String name, String status, String info, PushMeta meta) {
        Map<String, Object> params = new HashMap<>();
        params.put("status", status);
        if (info != null) {
            params.put("info", info);
        }
        params.put("pushId", meta.getPushId());
        params.put("batchId", meta.getBatchId());
        params.put("dataType", meta.getDataType());
        params.put("pushChannel", meta.getPushChannel());
        params.put("pushSource", meta.getPushSource());
        params.put("custom", meta.getCustom());
        Opa.getInstance().mPlatform.record("opa", name, params);
    }

    public static void bindToken(Channel channel, String pushToken, Object extra, BindType type) {
        Opa.getInstance().bind(channel, pushToken, extra, type);
    }

    /** Sets each switch given; a null value removes the switch. */
    public static synchronized void updateSwitchSetting(Map<String, Integer> settings) {
        Map<String, Integer> current = getCurrentSwitchSetting();
        for (Map.Entry<String, Integer> entry : settings.entrySet()) {
            if (entry.getValue() == null) {
                current.remove(entry.getKey());
            } else {
                current.put(entry.getKey(), entry.getValue());
            }
        }
        Opa.getInstance().mPreference.put(Opa.PREF_SWITCHES, new JSONObject(current).toString());
    }

    public static synchronized Map<String, Integer> getCurrentSwitchSetting() {
        Map<String, Integer> settings = new HashMap<>();
        try {
            JSONObject stored = new JSONObject(Opa.getInstance().mPreference.get(Opa.PREF_SWITCHES, "{}"));
            for (Iterator<String> it = stored.keys(); it.hasNext(); ) {
                String key = it.next();
                settings.put(key, stored.getInt(key));
            }
        } catch (JSONException e) {
            settings.clear();
        }
        return settings;
    }
}

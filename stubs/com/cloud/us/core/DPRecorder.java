// Stands in for the data-point recorder of the maker's cloud libraries: it queues the app's
// records and uploads them as JSON to the app's back-end server (POST /dp/upload on the address
// that IDPConfig gives: {"token", "debug", "records": [{"type", "event", "time", "values"}]}),
// when the force-upload interval has passed, at each alarm, or when asked to send. Records stay
// queued until the server takes them (2xx); a 401 tells the config that the token is invalid.
package com.cloud.us.core;

import android.util.Log;

import com.cloud.basic.net.ServerClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class DPRecorder {

    private static final String TAG = "DPRecorder";
    private static final String PATH = "/dp/upload";

    private static final ScheduledExecutorService sWorker = ServerClient.newWorker(TAG);
    private static final List<JSONObject> sQueue = new ArrayList<>();
    private static IDPConfig sConfig;
    private static ScheduledFuture<?> sAlarm;
    private static long sLastUpload;

    /** A second call replaces the config. */
    public static synchronized void initialize(IDPConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("config");
        }
        sConfig = config;
        if (sAlarm != null) {
            sAlarm.cancel(false);
        }
        long interval = config.getAlarmInterval();
        if (interval > 0) {
            sAlarm = sWorker.scheduleWithFixedDelay(() -> send(false), interval, interval, TimeUnit.MILLISECONDS);
        }
    }

    public static void record(String type, String event, Map<String, Object> values) {
        IDPConfig config;
        synchronized (DPRecorder.class) {
            config = sConfig;
            if (config == null) {
                throw new IllegalStateException("DPRecorder.initialize first");
            }
            try {
                sQueue.add(new JSONObject().put("type", type).put("event", event)
                        .put("time", System.currentTimeMillis()).put("values", new JSONObject(values)));
            } catch (JSONException e) {
                config.recordCrash(event, e);
                return;
            }
        }
        if (config.isDebugMode()) {
            Log.d(TAG, type + " " + event + " " + values);
        }
        send(false);
    }

    /** force: upload now; else only when the force-upload interval has passed. */
    public static void send(boolean force) {
        sWorker.execute(() -> upload(force));
    }

    private static void upload(boolean force) {
        IDPConfig config;
        List<JSONObject> records;
        synchronized (DPRecorder.class) {
            config = sConfig;
            if (config == null || sQueue.isEmpty()) {
                return;
            }
            if (!force && System.currentTimeMillis() - sLastUpload < config.getForceUploadInterval()) {
                return;
            }
            records = new ArrayList<>(sQueue);
        }
        String token = config.getToken();
        if (token == null || token.isEmpty()) {
            return;
        }
        try {
            JSONObject body = new JSONObject().put("token", token).put("debug", config.isDebugMode())
                    .put("records", new JSONArray(records));
            ServerClient.Result result = ServerClient.post(config.getServerAddress(), config.getHttpPort(), PATH, body);
            if (result.isOk()) {
                synchronized (DPRecorder.class) {
                    sQueue.removeAll(records);
                    sLastUpload = System.currentTimeMillis();
                }
            } else if (result.code == 401) {
                config.onTokenInvalid();
            }
        } catch (JSONException | RuntimeException e) {
            config.recordCrash("upload", e);
        }
    }
}

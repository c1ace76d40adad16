// Stands in for the active report of the maker's cloud SDK: it tells the app's back-end server
// that the device is active today (POST /active/report with {"token"} on the address that the
// info gives) and answers the listener on the main thread: RESULT_OK on 2xx, RESULT_TOKEN_INVALID
// on 401 or without a token, RESULT_FAILED otherwise.
package com.cloud.sdk.active;

import android.os.Handler;
import android.os.Looper;

import com.cloud.basic.net.ServerClient;

import org.json.JSONObject;

import java.util.Collections;
import java.util.concurrent.ExecutorService;

public final class ActiveStatistic {

    public static final int RESULT_OK = 0;
    public static final int RESULT_TOKEN_INVALID = 1;
    public static final int RESULT_FAILED = 2;

    private static final ExecutorService sWorker = ServerClient.newWorker("ActiveStatistic");

    public static void report(IActiveInfo info, IActiveResultListener listener) {
        final String token = info.getToken();
        final String address = info.getServerAddress();
        final int port = info.getHttpPort();
        if (token == null || token.isEmpty()) {
            answer(listener, RESULT_TOKEN_INVALID, null);
            return;
        }
        sWorker.execute(() -> {
            ServerClient.Result result = ServerClient.post(address, port, "/active/report",
                    new JSONObject(Collections.singletonMap("token", token)));
            answer(listener, result.isOk() ? RESULT_OK
                    : result.code == 401 ? RESULT_TOKEN_INVALID : RESULT_FAILED, result.body);
        });
    }

    private static void answer(IActiveResultListener listener, int result, String respData) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onActiveResult(result, respData));
    }
}

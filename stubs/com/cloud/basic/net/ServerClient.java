// Stands in for the HTTP layer of the maker's cloud libraries: a JSON POST to the app's back-end
// server (not rebuilt; runs and tests point its address at this machine). An address is a host,
// or host:port; a host alone is reached on the port given, if any, else on HTTP's default.
package com.cloud.basic.net;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class ServerClient {

    /** code is the HTTP status, or -1 when no answer came; body is null then. */
    public static final class Result {
        public final int code;
        public final String body;

        Result(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public boolean isOk() {
            return code >= 200 && code < 300;
        }
    }

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .callTimeout(30, TimeUnit.SECONDS).build();

    /** A worker thread for the requests of one client (a daemon: it keeps no process alive). */
    public static ScheduledExecutorService newWorker(String name) {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Blocks: call it on a worker. */
    public static Result post(String address, int port, String path, JSONObject body) {
        HttpUrl url = address == null ? null : HttpUrl.parse("http://" + address);
        if (url == null) {
            return new Result(-1, null);
        }
        HttpUrl.Builder builder = url.newBuilder().encodedPath(path);
        if (address.indexOf(':') < 0 && port > 0) {
            builder.port(port);
        }
        Request request = new Request.Builder().url(builder.build())
                .post(RequestBody.create(JSON, body.toString())).build();
        try (Response response = sClient.newCall(request).execute()) {
            return new Result(response.code(), response.body() == null ? "" : response.body().string());
        } catch (IOException e) {
            return new Result(-1, null);
        }
    }
}

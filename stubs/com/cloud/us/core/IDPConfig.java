// Stands in for the data-point recorder's configuration in the maker's cloud libraries: what the
// app tells DPRecorder (token, server, upload timing) and the callbacks it gets from it.
package com.cloud.us.core;

import com.nip.p.TrustMeta;

import java.util.concurrent.TimeUnit;

public abstract class IDPConfig {

    /** The device's activation token; records wait for one before they are uploaded. */
    public abstract String getToken();

    /** Logs each record. */
    public abstract boolean isDebugMode();

    /** The server refused the token (HTTP 401); the records wait for a new one. */
    public abstract void onTokenInvalid();

    public abstract String getServerAddress();

    public abstract int getHttpPort();

    public abstract int getHttpsPort();

    /** Records are uploaded once this long has passed since the last upload. */
    public long getForceUploadInterval() {
        return TimeUnit.MINUTES.toMillis(30);
    }

    /** How often the recorder checks whether the records are due. */
    public abstract long getAlarmInterval();

    /** An error inside the recorder. */
    public abstract void recordCrash(String event, Throwable throwable);

    // The recorder does not use the members below: it uploads over HTTP to the server's address,
    // collects no device info and follows no strategy file.

    public int getInfoInterval(int type) {
        return 0;
    }

    public abstract TrustMeta getTrustMeta();

    public abstract String getStrategyFileContent();

    public abstract void onStrategyUpdate(boolean initializing);
}

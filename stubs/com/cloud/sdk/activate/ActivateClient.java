// Stands in for the activation client of the maker's cloud SDK (com.cloud.sdk.activate). The
// activation server is not rebuilt: the client issues the token on this device itself, bound to
// the request that the assist gives, and answers on the main thread as a server's reply would.
package com.cloud.sdk.activate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ActivateClient {

    private static final ActivateClient sInstance = new ActivateClient();

    private AbsActivateAssist mAssist;
    private IActivateListener mListener;
    private volatile String mToken;

    public static ActivateClient getInstance() {
        return sInstance;
    }

    public void initialize(AbsActivateAssist assist, IActivateListener listener) {
        mAssist = assist;
        mListener = listener;
    }

    /** The token that the next activation carries; after an activation, the one it issued. */
    public void setToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    /** type 0 activates a new device, type 1 re-activates with the token set before. */
    public void activate(Context context, int type) {
        StringBuilder request = new StringBuilder()
                .append(type).append(mAssist.getUUID()).append(mAssist.getIdentifier())
                .append(mAssist.getAppName()).append(type == 1 ? mToken : "");
        for (KVParam param : mAssist.getOtherParams()) {
            request.append(param.getKey()).append(param.getValue());
        }
        request.append(System.nanoTime());
        final String token = UUID.nameUUIDFromBytes(request.toString().getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        mToken = token;
        final IActivateListener listener = mListener;
        new Handler(Looper.getMainLooper()).post(() -> listener.onActivateResult(new ActivateResult(token)));
    }
}

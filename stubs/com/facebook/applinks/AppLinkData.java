// Stands in for the Facebook SDK's app links (not rebuilt; nothing goes to a network): with no
// server to ask, a device has no deferred app link, and the fetch answers null on the main thread.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class AppLinkData {

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private final Uri mTargetUri;

    private AppLinkData(Uri targetUri) {
        mTargetUri = targetUri;
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        new Handler(Looper.getMainLooper()).post(() -> completionHandler.onDeferredAppLinkDataFetched(null));
    }

    public Uri getTargetUri() {
        return mTargetUri;
    }
}

/*
 * Forwards the custom tabs service's connect and disconnect events to a ServiceConnectionCallback
 * reached through a weak reference. Once that callback has been collected, each event is dropped
 * without error.
 */
package com.dorvitec.webcomponent.customtabhelper;

import android.content.ComponentName;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

/** The connection to the custom tabs service; hands it on to its callback, which it does not keep alive. */
public class ServiceConnection extends CustomTabsServiceConnection {

    /**
     * Weak, so the callback may be collected while the service is still bound.
     */
    private final WeakReference<ServiceConnectionCallback> mConnectionCallback;

    public ServiceConnection(ServiceConnectionCallback connectionCallback) {
        mConnectionCallback = new WeakReference<>(connectionCallback);
    }

    @Override
    public void onCustomTabsServiceConnected(@NonNull ComponentName name, @NonNull CustomTabsClient client) {
        // The reference is read once into a local, so the null check and the call see the same
        // object.
        ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        if (connectionCallback != null) connectionCallback.onServiceConnected(client);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // A disconnect carries no client, so only the callback's own state can tell which client
        // is now gone.
        ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        if (connectionCallback != null) connectionCallback.onServiceDisconnected();
    }
}

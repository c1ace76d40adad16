/*
 * Base of a network material. Subclasses report events from any thread, and each event reaches the
 * listener on the main thread.
 */
package com.gardavio.android.armada.impl;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * One material of one ad network; subclasses report impressions, clicks and closes through
 * {@link #onSSPShown()}, {@link #onClick()} and {@link #onClose()}.
 */
public abstract class MaterialImpl {

    /**
     * Bound to the main looper at construction, so posted callbacks run on the main thread
     * whatever thread reports them.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    private IMaterialImplListener listener;
    private String searchId;

    public void setMaterialImplListener(IMaterialImplListener listener) {
        this.listener = listener;
    }

    public abstract int getMaterialType();

    /** How long the material stays usable when the network gives no valid time. */
    public long getDefaultExpireTime() {
        // One hour, which is 3,600,000 ms.
        return TimeUnit.HOURS.toMillis(1);
    }

    /** How long the network says the material stays usable; 0 when it does not say. */
    public long getValidTime() {
        return 0L;
    }

    public int getSspId() {
        return 0;
    }

    public String getSearchId() {
        return searchId;
    }

    public void setSearchId(String searchId) {
        this.searchId = searchId;
    }

    /** The material was seen by the user; networks that count impressions themselves ignore it. */
    public void onRecordImpression() {
    }

    public void destroy() {
    }

    public void onSSPShown() {
        // Read once, so the posted call goes to the listener set at reporting time. A listener set
        // to null afterwards still gets it, and with no listener nothing is posted.
        final IMaterialImplListener l = listener;
        if (l != null) {
            mainHandler.post(l::onSSPShown);
        }
    }

    public void onClick() {
        final IMaterialImplListener l = listener;
        if (l != null) {
            mainHandler.post(l::onClick);
        }
    }

    public void onClose() {
        final IMaterialImplListener l = listener;
        if (l != null) {
            mainHandler.post(l::onClose);
        }
    }
}

/*
 * A loader for one network and placement. The driving loader sets its listener, search id, choice
 * placement and request message, calls requestMaterial, and gets results through the listener.
 * Subclasses report through the protected methods, which stamp the search id on each material
 * before passing it on and drop every event while no listener is set. Timeouts, price updates and
 * a looper of its own are optional, declared by supportTimeOut, supportEcpmUpdate and getLooper.
 */
package com.gardavio.android.armada.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gardavio.android.armada.api.ChPlm;
import com.gardavio.android.armada.api.IMaterialLoaderType;
import com.gardavio.metis.quality.model.AdRequestStateMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Requests materials from one ad network for one placement; subclasses call the network and
 * report through the protected on* methods.
 */
public abstract class LoadImpl {

    /**
     * Fixed for the loader's life, while the placement stays a plain field that subclasses may
     * change.
     */
    protected final int mAdSpace;
    protected String mPlacement;

    /**
     * Null until setLoadImplListener is called; events reported before then are lost.
     */
    private ILoadImplListener listener;
    /**
     * Copied onto every material this loader reports as loaded.
     */
    private String searchId;
    private ChPlm choicePlacement;
    private AdRequestStateMessage requestMsg;

    public LoadImpl(int adSpace, String placement) {
        this.mAdSpace = adSpace;
        this.mPlacement = placement;
    }

    public String getMPlacement() {
        return mPlacement;
    }

    public abstract IMaterialLoaderType getLoaderType();

    public abstract int getSspId();

    /** Time after which a request counts as timed out, when {@link #supportTimeOut()}. */
    public abstract long getMaxTimeOutTime();

    public abstract boolean supportTimeOut();

    public abstract void onTimeOut();

    /** Requests up to count materials. */
    public abstract void requestMaterial(Context context, int count);

    /**
     * Requests up to count materials; notifyEcpm asks the network for its price, extras are the
     * space's request parameters.
     */
    public void requestMaterial(Context context, int count, boolean notifyEcpm, Map<String, String> extras) {
        // The default drops notifyEcpm and extras, so a subclass that does not override this asks
        // only for the count.
        requestMaterial(context, count);
    }

    /** Whether the network reports a price with each fill. */
    public boolean supportEcpmUpdate() {
        return false;
    }

    /** Looper the requests run on; null for the loader type's own thread. */
    public Looper getLooper() {
        return null;
    }

    /** Why the network may not be asked now, or null. */
    public String notMetCondition() {
        return null;
    }

    /** Opens the page of a clicked material. */
    public void startCTAActivity(Context context, Intent intent) {
        // Needed because the context may be no activity, and starting an activity from any other
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void destroy() {
    }

    public void setLoadImplListener(ILoadImplListener listener) {
        this.listener = listener;
    }

    public String getSearchId() {
        return searchId;
    }

    public void setSearchId(String searchId) {
        this.searchId = searchId;
    }

    public ChPlm getChoicePlacement() {
        return choicePlacement;
    }

    public void setChoicePlacement(ChPlm choicePlacement) {
        this.choicePlacement = choicePlacement;
    }

    public AdRequestStateMessage getRequestMsg() {
        return requestMsg;
    }

    public void setRequestMsg(AdRequestStateMessage requestMsg) {
        this.requestMsg = requestMsg;
    }

    protected void onLoadSucceed(MaterialImpl material) {
        // Stamped before the listener hears of it, so the material carries the search id even when
        // no listener is set.
        material.setSearchId(searchId);
        if (listener != null) {
            listener.onLoadSucceed(material);
        }
    }

    protected void onLoadSucceed(List<? extends MaterialImpl> materials) {
        for (MaterialImpl material : materials) {
            material.setSearchId(searchId);
        }
        if (listener != null) {
            // Copied into a List of MaterialImpl, as the listener's signature needs, so later
            // changes to the subclass's list do not reach the listener.
            listener.onLoadSucceed(new ArrayList<MaterialImpl>(materials));
        }
    }

    /**
     * Each failure form reaches the listener unchanged; none of them stamps or keeps anything.
     */
    protected void onLoadFailed(Throwable throwable) {
        if (listener != null) {
            listener.onLoadFailed(throwable);
        }
    }

    protected void onLoadFailed(int errorCode) {
        if (listener != null) {
            listener.onLoadFailed(errorCode);
        }
    }

    protected void onLoadFailed(int errorCode, String message) {
        if (listener != null) {
            listener.onLoadFailed(errorCode, message);
        }
    }

    protected void onLoadFailed(String message) {
        if (listener != null) {
            listener.onLoadFailed(message);
        }
    }

    protected void onEcpmUpdated(double ecpm) {
        if (listener != null) {
            listener.onEcpmUpdated(ecpm);
        }
    }

    protected void onEcpmUpdateFailed() {
        if (listener != null) {
            listener.onEcpmUpdateFailed();
        }
    }

    protected void recordErrorCode(String event, int errorCode) {
        if (listener != null) {
            listener.recordErrorCode(event, errorCode);
        }
    }
}

/*
 * The contract shared by every material kind: its space, type, request origin and expiry, the
 * shown signal, click and close listeners, and destroy.
 */
package com.gardavio.android.armada.api;

/**
 * A material (an ad) handed to the app.
 */
public interface IMaterial {
    /** When the material was filled. */
    long getRequestTime();

    void setRequestTime(long requestTime);

    MtrRqTp getRequestType();

    /**
     * One of the int constants in MaterialType.
     */
    int getMaterialType();

    /** The ad space the material belongs to. */
    int getMaterialSpace();

    boolean isExpired();

    /** Tells the material that it is on screen. */
    void onShown();

    void setOnMaterialClickListener(OnMaterialClickListener listener);

    void setOnMaterialCloseListener(OnMaterialCloseListener listener);

    void destroy();
}

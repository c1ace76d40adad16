/*
 * Events of one load; each overload is a different form of the same success or failure.
 */
package com.gardavio.android.armada.impl;

import java.util.List;

/**
 * What a {@link LoadImpl} reports to the loader that drives it.
 */
public interface ILoadImplListener {
    void onLoadSucceed(MaterialImpl material);

    void onLoadSucceed(List<MaterialImpl> materials);

    void onLoadFailed(Throwable throwable);

    void onLoadFailed(int errorCode);

    void onLoadFailed(int errorCode, String message);

    void onLoadFailed(String message);

    /**
     * The price the network reported for a fill, passed on from LoadImpl.onEcpmUpdated.
     */
    void onEcpmUpdated(double ecpm);

    void onEcpmUpdateFailed();

    void recordErrorCode(String event, int errorCode);
}

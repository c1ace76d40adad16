/*
 * Passed to requestMaterial; the request ends with onFinished or with onFailed.
 */
package com.gardavio.android.armada.api;

/**
 * End of a material request; called on the main thread.
 */
public interface LoadMaterialCallBack {
    void onFinished();

    void onFailed();
}

/*
 * Set through setRefreshListener; a failure comes with an error string.
 */
package com.gardavio.android.armada.api;

/**
 * Results of a strip material's refreshes.
 */
public interface StripRefreshListener {
    void onStripLoaded();

    void onStripFailed(String error);
}

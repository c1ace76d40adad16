/*
 * StripMaterialImpl posts both results on the main thread.
 */
package com.gardavio.android.armada.impl;

/**
 * Refresh results of a network banner.
 */
public interface IStripMaterialImplListener {
    void stripLoaded();

    void stripFailed(String error);
}

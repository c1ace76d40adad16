/*
 * Adds onMoreMaterial to the two ending calls it inherits.
 */
package com.gardavio.android.armada.api;

/**
 * A {@link LoadMaterialCallBack} that also hears of materials that arrive while more are pending.
 */
public interface LoadMultiMaterialCallBack extends LoadMaterialCallBack {
    void onMoreMaterial();
}

/*
 * Receives both the previous and the new referrer; it is added through addSwitchReferrerListener.
 */
package com.gardavio.android.armada.api;

/**
 * Hears when the switch config brings another referrer.
 */
public interface ISwitchReferrerListener {
    void onSwitchReferrerUpdated(String oldReferrer, String newReferrer);
}

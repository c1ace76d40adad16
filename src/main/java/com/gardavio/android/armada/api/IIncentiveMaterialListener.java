/*
 * The reward arrives as an amount and a type string.
 */
package com.gardavio.android.armada.api;

/**
 * Events of a rewarded (incentive) material.
 */
public interface IIncentiveMaterialListener {
    void onRewarded(float amount, String type);

    void onDismissed();
}

/*
 * A rewarded material that reports rewards and dismissal to a listener of its own, besides
 * MaterialImpl's events, and posts them on the main thread.
 */
package com.gardavio.android.armada.impl;

import android.content.Context;

import com.gardavio.android.armada.api.IIncentiveMaterialListener;

/**
 * A rewarded network material.
 */
public abstract class IncentiveMaterialImpl extends MaterialImpl {

    private IIncentiveMaterialListener incentiveListener;

    public abstract boolean show(Context context);

    public void setIncentiveMaterialListener(IIncentiveMaterialListener listener) {
        this.incentiveListener = listener;
    }

    protected void onRewarded(final float amount, final String type) {
        // Read once, so the posted call reaches the listener set at posting time even if it
        // changes later.
        final IIncentiveMaterialListener l = incentiveListener;
        if (l != null) {
            mainHandler.post(() -> l.onRewarded(amount, type));
        }
    }

    protected void onDismiss() {
        final IIncentiveMaterialListener l = incentiveListener;
        if (l != null) {
            mainHandler.post(l::onDismissed);
        }
        // Posted after onDismissed on the same handler, so the listener hears of the dismissal
        // before the close.
        onClose();
    }
}

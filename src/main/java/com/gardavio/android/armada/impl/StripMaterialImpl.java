/*
 * A banner material that reports each refresh result to its strip listener on the main thread,
 * besides MaterialImpl's events. addStrip, pause and resume let the holder place the banner and
 * stop or restart it.
 */
package com.gardavio.android.armada.impl;

import android.view.View;
import android.view.ViewGroup;

/**
 * A network banner that refreshes itself.
 */
public abstract class StripMaterialImpl extends MaterialImpl {

    private IStripMaterialImplListener stripListener;

    public abstract View getAdView();

    /** Puts the banner into the container; false when it cannot. */
    public abstract boolean addStrip(ViewGroup container);

    public abstract void pause();

    public abstract void resume();

    public void setStripMaterialImplListener(IStripMaterialImplListener listener) {
        this.stripListener = listener;
    }

    protected void onStripLoaded() {
        final IStripMaterialImplListener l = stripListener;
        if (l != null) {
            mainHandler.post(l::stripLoaded);
        }
    }

    protected void onStripFailed(final String error) {
        // Read once, so the posted result goes to the listener set when the result arrived; with
        // none set, nothing is posted.
        final IStripMaterialImplListener l = stripListener;
        if (l != null) {
            mainHandler.post(() -> l.stripFailed(error));
        }
    }
}

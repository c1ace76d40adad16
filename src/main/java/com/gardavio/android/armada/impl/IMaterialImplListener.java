/*
 * MaterialImpl posts each of these on the main thread.
 */
package com.gardavio.android.armada.impl;

/**
 * What a network material reports to the material that wraps it.
 */
public interface IMaterialImplListener {
    /** The network counted an impression. */
    void onSSPShown();

    void onClick();

    void onClose();
}

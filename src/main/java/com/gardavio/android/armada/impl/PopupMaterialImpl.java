/*
 * Adds only the show call; in the shown networks, false means nothing was shown.
 */
package com.gardavio.android.armada.impl;

/**
 * A network material shown full screen (an interstitial).
 */
public abstract class PopupMaterialImpl extends MaterialImpl {
    public abstract boolean showAsPopup();
}

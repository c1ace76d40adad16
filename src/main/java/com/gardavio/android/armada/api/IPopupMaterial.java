/*
 * A full-screen material, shown with showAsPopup and closed with onClose.
 */
package com.gardavio.android.armada.api;

/**
 * A material shown full screen.
 */
public interface IPopupMaterial extends IMaterial {
    void showAsPopup();

    /** Whether the popup is shown above the lock screen. */
    boolean isShownTopOnLS();

    void onClose();
}

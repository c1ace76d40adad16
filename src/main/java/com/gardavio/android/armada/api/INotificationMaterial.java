/*
 * A material with one extra call that shows it as a notification.
 */
package com.gardavio.android.armada.api;

/**
 * A material shown as a notification.
 */
public interface INotificationMaterial extends IMaterial {
    void showAsNotification();
}

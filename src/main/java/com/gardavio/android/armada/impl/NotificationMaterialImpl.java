/*
 * Adds only the call that posts the material as a notification.
 */
package com.gardavio.android.armada.impl;

/**
 * A network material shown as a notification.
 */
public abstract class NotificationMaterialImpl extends MaterialImpl {
    public abstract void showAsNotification();
}

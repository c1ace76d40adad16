/*
 * Registered per space through registerSwitchListener and removed with unregisterSwitchListener.
 */
package com.gardavio.android.armada.api;

/**
 * Hears when the server turns a switch (an ad space) on or off.
 */
public interface ISwitchListener {
    void onSwitchOn();

    void onSwitchOff();
}

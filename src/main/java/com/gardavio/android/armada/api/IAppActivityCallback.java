package com.gardavio.android.armada.api;

/**
 * Callback a host hands to a function config.
 */
public interface IAppActivityCallback {
}

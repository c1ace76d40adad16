/*
 * A single read method, given only a Context with which to find the config.
 */
package com.gardavio.android.armada.api;

import android.content.Context;

/**
 * Reads a config bundled with the app.
 */
public interface IConfigAssist {
    String readConfig(Context context);
}

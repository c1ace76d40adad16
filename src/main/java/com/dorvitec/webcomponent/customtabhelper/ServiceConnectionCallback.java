/*
 * Implemented by whatever needs the custom tabs client; ServiceConnection calls it when the
 * service connects and when it is lost.
 */
package com.dorvitec.webcomponent.customtabhelper;

import androidx.browser.customtabs.CustomTabsClient;

/** Told when the custom tabs service is connected or gone. */
public interface ServiceConnectionCallback {
    void onServiceConnected(CustomTabsClient client);

    void onServiceDisconnected();
}

// Stands in for the active report of the maker's cloud SDK: what a report needs from the app.
package com.cloud.sdk.active;

public interface IActiveInfo {

    /** The device's activation token, which the report says is active. */
    String getToken();

    String getServerAddress();

    int getHttpPort();
}

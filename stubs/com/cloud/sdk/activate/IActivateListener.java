// Stands in for the result listener of the maker's activation client.
package com.cloud.sdk.activate;

public interface IActivateListener {
    void onActivateResult(ActivateResult result);
}

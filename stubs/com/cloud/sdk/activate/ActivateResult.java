// Stands in for the result of the maker's activation client: the token it issued.
package com.cloud.sdk.activate;

public class ActivateResult {
    private final String token;

    public ActivateResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}

// Stands in for a key/value parameter of the maker's activation client.
package com.cloud.sdk.activate;

public class KVParam {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

// Stands in for the push message metadata of the maker's libraries: where a push message came
// from, as the push platform reads it from the message (JSON fields of these names).
package com.nip.s;

public class PushMeta {
    private String pushId = "";
    private String batchId = "";
    private String dataType = "";
    private String pushChannel = "";
    private String pushSource = "";
    private String custom = "";

    public String getPushId() {
        return pushId;
    }

    public String getBatchId() {
        return batchId;
    }

    /** The name of the message's {@link com.nip.e.DataType}. */
    public String getDataType() {
        return dataType;
    }

    public String getPushChannel() {
        return pushChannel;
    }

    public String getPushSource() {
        return pushSource;
    }

    public String getCustom() {
        return custom;
    }
}

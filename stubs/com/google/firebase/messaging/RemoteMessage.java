// Stands in for a Firebase Cloud Messaging message (not rebuilt; no message comes from a
// network): its data and its notification part.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> mData;
    private final Notification mNotification;

    public RemoteMessage(Map<String, String> data, Notification notification) {
        mData = data == null ? Collections.emptyMap() : data;
        mNotification = notification;
    }

    public Map<String, String> getData() {
        return mData;
    }

    /** null for a data-only message. */
    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        public Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}

// Stands in for the push-statistics status types of the maker's libraries: whether a push
// message reached the user as a notification, with the info that the display gave.
package com.nip.e;

public enum EdStatus {
    SHOW("show");

    private final String content;

    EdStatus(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public static class Info {
        private final String content;

        public Info(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }
    }
}

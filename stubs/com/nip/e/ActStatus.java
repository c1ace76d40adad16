// Stands in for the push-statistics status types of the maker's libraries: what became of a push
// notification that the user acted on (clicked, or cleaned away), with the info that the action gave.
package com.nip.e;

public enum ActStatus {
    CLICK("click"),
    CLEAN("clean");

    private final String content;

    ActStatus(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    /** What the action did, e.g. the kind of target that a click opened. */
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

package com.mopub.common.logging;

/** Stand-in for the MoPub SDK's MoPubLog: not the real SDK; only its log level. */
public final class MoPubLog {

    private MoPubLog() {
    }

    public enum LogLevel {
        /**
         * Only NONE here, while MoPub's LogLevel also has DEBUG and INFO.
         */
        NONE
    }
}

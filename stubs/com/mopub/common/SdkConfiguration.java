package com.mopub.common;

import com.mopub.common.logging.MoPubLog;

/** Stand-in for the MoPub SDK's SdkConfiguration: not the real SDK; the stand-in needs nothing of it. */
public final class SdkConfiguration {

    private SdkConfiguration() {
    }

    public static final class Builder {

        /**
         * The ad unit id is dropped here, as is the log level below, while MoPub's builder keeps
         * both.
         */
        public Builder(String adUnitId) {
        }

        public Builder withLogLevel(MoPubLog.LogLevel logLevel) {
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}

package com.mopub.mobileads;

/** Stand-in for the MoPub SDK's MoPubErrorCode: not the real SDK; the one error its stand-ins report. */
public enum MoPubErrorCode {
    /** No ad unit id was given. */
    MISSING_AD_UNIT_ID
}

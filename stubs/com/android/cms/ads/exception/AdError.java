package com.android.cms.ads.exception;

/** Stand-in for the cms ads SDK's AdError: not the real SDK. */
public final class AdError {

    /** No ad unit was set. */
    public static final int NO_AD_UNIT = 1;
    /** MobAds.init was not called. */
    public static final int NOT_INITIALIZED = 2;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

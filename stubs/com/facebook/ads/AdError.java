package com.facebook.ads;

/** Stand-in for Audience Network's AdError: not the real SDK. */
public final class AdError {

    /** The error code a load reports when no placement id was given. */
    public static final int NO_PLACEMENT_ERROR_CODE = 1;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    static AdError noPlacement() {
        return new AdError(NO_PLACEMENT_ERROR_CODE, "no placement id");
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

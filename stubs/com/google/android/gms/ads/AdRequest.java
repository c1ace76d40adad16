package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdRequest (the API before 20.0): not the real SDK; a request
 * goes to no network, and the stand-in's ads fill every request that names an ad unit.
 */
public final class AdRequest {

    /** The error code a load reports when no ad unit id was given. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static final class Builder {

        /** Test devices only matter to the ad server; the stand-in has none. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

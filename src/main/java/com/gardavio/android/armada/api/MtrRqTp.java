/*
 * Tags a request with its source; getRequestType reports it and requestMaterial accepts it.
 */
package com.gardavio.android.armada.api;

/**
 * Where a material request comes from.
 */
public enum MtrRqTp {
    /** A request of the app. */
    RT,
    /** A refill after materials were taken. */
    RF,
    /** An auto-cache request. */
    AT,
    /** A preload. */
    PRL;

    /** The name the request type is reported under. */
    public String getTypeName() {
        // Returns the constant's own name, e.g. PRL gives "PRL".
        return name();
    }
}

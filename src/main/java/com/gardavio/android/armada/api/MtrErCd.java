/*
 * Each constant carries a fixed int, from N at 0 to SF at 5, which getErrorCode returns;
 * getMaterialErrorCode hands one out per space.
 */
package com.gardavio.android.armada.api;

/**
 * Why the last request of a space gave no material.
 */
public enum MtrErCd {
    /** No error. */
    N(0),
    /** The space's config is missing or bad; the config error code tells more. */
    CFG(1),
    /** Every loader of the space was held back by its policy. */
    FBD(2),
    /** No loader filled. */
    NF(3),
    /** The material's view could not be bound. */
    IT(4),
    /** The strip material failed to show. */
    SF(5);

    /**
     * Held in a field so the reported number does not depend on declaration order, as ordinal()
     * would.
     */
    private final int errorCode;

    MtrErCd(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

/*
 * Keeps the banner size given at creation, which is null when StrLDTP's options held no StrS.
 */
package com.gardavio.android.armada.impl;

import com.gardavio.android.armada.api.StrS;

/**
 * A {@link LoadImpl} of banners of a given size.
 */
public abstract class StripLoadImpl extends LoadImpl {

    private final StrS size;

    public StripLoadImpl(int adSpace, String placement, StrS size) {
        super(adSpace, placement);
        this.size = size;
    }

    public StrS getSize() {
        return size;
    }

    /** The size, as the horizontal banners' style. */
    public StrS getHorizontalStyle() {
        // The same size object as getSize; no other horizontal style is derived.
        return size;
    }
}

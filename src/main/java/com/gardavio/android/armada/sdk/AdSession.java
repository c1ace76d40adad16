/*
 * Holds the settings of one ad space that the loaders read. These are a fixed space id returned by
 * many getters, a request count and an optional strip size. It also holds flags and labels that
 * ArmadaManager copies in from its own maps when it adds the space's source.
 */
package com.gardavio.android.armada.sdk;

import com.gardavio.android.armada.api.ChPlm;
import com.gardavio.android.armada.api.StrS;

/**
 * One ad space: its id and how its materials are requested. The code names the space id in
 * several ways (placement, space id, ad id, id, version, key); they are all the same number.
 */
public class AdSession {

    private final int space;
    private int count = 1;
    /**
     * Null when the space was created without a size.
     */
    private StrS size;
    private boolean internal;
    private ChPlm choicePlacement;
    private String source;

    /**
     * Count stays 1 and size stays null, so getOptions returns null.
     */
    public AdSession(int space) {
        this.space = space;
    }

    public AdSession(int space, int count, StrS size) {
        this.space = space;
        // A count of zero or below falls back to 1, so count 0 becomes one material per request.
        this.count = count > 0 ? count : 1;
        this.size = size;
    }

    public int getPlacement() {
        return space;
    }

    public int getSpaceId() {
        return space;
    }

    public int getAdId() {
        return space;
    }

    public int getId() {
        return space;
    }

    /** The space id, as the key of the space's stored configs. */
    public int getVersion() {
        return space;
    }

    public int key() {
        return space;
    }

    /** Number of materials one request asks for. */
    public int getCount() {
        return count;
    }

    /** Number of materials each loader of the space keeps. */
    public int getMaxCount() {
        // Same value as getCount: each loader keeps as many materials as one request asks for.
        return count;
    }

    /** Number of materials a list fetch hands out by default. */
    public int loadLimit() {
        return count;
    }

    /** The space whose test image-preload setting applies. */
    public int preloadConnections() {
        return space;
    }

    /** What the loaders are created with: the strip size. */
    public Object getOptions() {
        return size;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    /** Whether the space's events are sent as internal data. */
    public boolean isEnableHeadBidding() {
        // Reads the same flag as isInternal, so setInternal changes both.
        return internal;
    }

    public ChPlm getChoicePlacement() {
        return choicePlacement;
    }

    public void setChoicePlacement(ChPlm choicePlacement) {
        this.choicePlacement = choicePlacement;
    }

    /** How the session that created the space started. */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getLabel() {
        // The space id as text, so 42 gives "42".
        return String.valueOf(space);
    }
}

/*
 * Test hooks set per space or for the whole SDK: auto-cache, serial loading, head bidding, image
 * preload, default placements and hand-built loader groups.
 */
package com.gardavio.android.armada.api;

import java.util.List;

/**
 * Test settings that replace the server's ad config.
 */
public interface ITestArmadaConfig {
    void setAutoCacheConfig(int space, TestAutoCacheConfig config);

    void setSerialLoad(int space, boolean serialLoad);

    void enableAutoCache(int space, boolean enable);

    void enableHeadBidding(boolean enable);

    /** Use the test groups instead of the fetched config. */
    void skipConfigUpdating(boolean skip);

    void enableImagePreload(int space, boolean enable);

    /** Placement a loader type uses when the test group names none. */
    void setDefaultPlacement(String typeName, String placement);

    /**
     * Builds one group of loader types for a space by hand, with ecpm values, a timeout and three
     * flags.
     */
    void addGroup(int space, String[] types, double[] ecpms, int timeout, boolean followPriority,
                  boolean autoRefill, boolean backup);

    void supportMultiClickRegion();

    void supportMultiClickRegion(List<MtrVElm> elements);
}

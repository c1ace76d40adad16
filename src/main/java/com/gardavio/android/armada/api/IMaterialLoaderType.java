/*
 * Describes one loader type of one ad network: its config name, its Platform, what it needs and
 * which source kind it feeds. It also builds the LoadImpl that does the loading for a given space
 * and placement.
 */
package com.gardavio.android.armada.api;

import android.content.Context;

import com.gardavio.android.armada.impl.LoadImpl;

/**
 * One kind of loader of one ad network (e.g. its banners), as named in the ad config.
 */
public interface IMaterialLoaderType {
    /** The name the ad config gives the loader type. */
    String getTypeName();

    Platform getPlatform();

    /** Whether the network's SDK is in the app and may be used. */
    boolean canWork();

    /** Whether the loader needs a placement id from the config. */
    boolean needPlacement();

    /** Whether one space may hold several loaders of this type, one per placement. */
    boolean supportMultiFloor();

    /** 1 embedded, 2 popup, 3 strip, 4 incentive, 5 notification. */
    int getSourceType();

    LoadImpl createLoadImpl(int space, String placement, Object options);

    /**
     * The ad network a loader type belongs to.
     */
    interface Platform {
        String getPlatformName();

        boolean isInitialized();

        /** Starts the network's SDK; loaders request only once it is initialized. */
        void initialize(Context context);

        /**
         * Version of the network's SDK, as a string.
         */
        String getVersion();
    }
}

/*
 * Analytics sink the host supplies; each event is a name plus a map of values of any type, and it
 * comes through one of two calls, one for public and one for internal events.
 */
package com.gardavio.android.armada.api;

import java.util.Map;

/**
 * Where armada sends its analytics events; handed in by the host.
 */
public interface IArmadaDataCollector {
    void recordData(String event, Map<String, ?> data);

    /** Events of internal spaces and internal diagnostics. */
    void recordInternalData(String event, Map<String, ?> data);
}

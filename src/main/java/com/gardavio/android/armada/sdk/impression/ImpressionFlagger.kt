/*
 * Sets the tracker's sent field to the given value; passing false clears it again.
 */
package com.gardavio.android.armada.sdk.impression

/**
 * Marks an impression record as counted.
 */
object ImpressionFlagger {

    @JvmStatic
    fun flag(tracker: ImpressionTracker, counted: Boolean) {
        tracker.sent = counted
    }
}

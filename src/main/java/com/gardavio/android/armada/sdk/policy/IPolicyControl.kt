/*
 * Loaders call this before requesting or handing out cached materials. Events are recorded,
 * cleared and counted per loader, which is named by space, type name and slot. Counts cover a
 * trailing window, either for one loader or for a whole platform. The policy states are keyed by
 * platform name.
 */
package com.gardavio.android.armada.sdk.policy

/**
 * The policies of the loaders: the server's policy states and the counts of recorded events that
 * caps and intervals are checked against. Set as [com.gardavio.android.armada.sdk.ArmadaManager.sPolicyControl].
 */
interface IPolicyControl {
    /** Whether a new request of the loader may be sent; may add what decided it to info. */
    fun checkRequestPolicy(platformName: String, adId: Int, typeName: String, slotId: String, info: HashMap<String, Any>): Boolean

    /** Whether the loader's cached materials may be handed out. */
    fun checkCachePolicy(platformName: String, adId: Int, typeName: String, slotId: String, info: HashMap<String, Any>): Boolean

    fun recordEvent(event: PolicyEvent, platformName: String, typeName: String, adId: Int, slotId: String)

    /**
     * Removes every recorded event of that kind for one loader.
     */
    fun clearEvents(event: PolicyEvent, adId: Int, typeName: String, slotId: String)

    /** Events of the loader within the last windowMs. */
    fun countEvents(event: PolicyEvent, adId: Int, typeName: String, slotId: String, windowMs: Long): Int

    /** Events of all loaders of the platform within the last windowMs. */
    fun countPlatformEvents(event: PolicyEvent, platformName: String, windowMs: Long): Int

    /** Time of the loader's last event, or 0. */
    fun getLastEventTime(event: PolicyEvent, adId: Int, typeName: String, slotId: String): Long

    /** Clicks closer to the impression than this many seconds are fast clicks. */
    fun getFastClickInterval(platformName: String): Int

    fun getPolicyStates(): Map<String, PolicyState>

    /**
     * Replaces the whole set of policy states.
     */
    fun updatePolicies(policies: Map<String, PolicyState>)
}

/*
 * Keeps process-wide maps of request state. recordRequestStart stamps a start for one space, type
 * and slot and marks the space requesting. recordRequestEnd keeps a duration only when it finds
 * and removes a matching start, so each start is used once.
 */
package com.gardavio.android.armada.sdk

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

/**
 * Whether each space has materials or is requesting, and how long its loaders' requests take.
 */
object CacheStateRecorder {

    enum class CacheStatus {
        CACHE_STATUS_REQUESTING,
        CACHE_STATUS_SUCCESS
    }

    private val statuses = ConcurrentHashMap<Int, CacheStatus>()
    /**
     * Keyed by requestKey, as "space/typeName/slotId". Values are elapsedRealtime stamps, which
     * wall-clock changes don't move.
     */
    private val requestStarts = ConcurrentHashMap<String, Long>()
    private val requestDurations = ConcurrentHashMap<Int, Long>()

    fun updateStatus(space: Int, status: CacheStatus) {
        statuses[space] = status
    }

    fun getStatus(space: Int): CacheStatus? = statuses[space]

    fun recordRequestStart(space: Int, typeName: String, slotId: String) {
        requestStarts[requestKey(space, typeName, slotId)] = SystemClock.elapsedRealtime()
        // The status stays REQUESTING until updateStatus sets another one, because
        // recordRequestEnd never touches it.
        statuses[space] = CacheStatus.CACHE_STATUS_REQUESTING
    }

    fun recordRequestEnd(space: Int, typeName: String, slotId: String, durationMs: Long) {
        // An end with no stored start, or a second end for the same start, finds no key and leaves
        // the duration alone. The stored value is the caller's durationMs; it is not worked out
        // from the start stamp.
        if (requestStarts.remove(requestKey(space, typeName, slotId)) != null) {
            requestDurations[space] = durationMs
        }
    }

    /** Duration of the space's last finished request, or -1. */
    fun getLastRequestDuration(space: Int): Long = requestDurations[space] ?: -1L

    private fun requestKey(space: Int, typeName: String, slotId: String) = "$space/$typeName/$slotId"
}

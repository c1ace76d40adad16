/*
 * All four accessors return System.currentTimeMillis, so they can be swapped freely and all follow
 * wall-clock adjustments.
 */
package com.gardavio.android.armada.utility

/**
 * Wall-clock time of armada, in milliseconds.
 */
object TimeUtils {

    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    @JvmStatic
    fun currentTime(): Long = now()

    @JvmStatic
    fun currentTimeMillis(): Long = now()

    @JvmStatic
    fun getTimestamp(): Long = now()
}

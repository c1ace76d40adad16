/*
 * Holds a policy's mutable counters, cap and time window, along with checks that read those fields
 * and the clock and a toString that prints every field.
 */
package com.gardavio.android.armada.sdk.policy

import com.torrevio.slice.cut.asmr.StringFog

class PolicyState {

    /**
     * A single slot entry; its toString prints count then timestamp, so count 3 and timestamp 500
     * give "3/500".
     */
    class PolicyEntry {
        var timestamp: Long = 0
        var count: Int = 0

        override fun toString(): String {
            return "$count/$timestamp"
        }
    }

    var startTime: Long = 0L
    var endTime: Long = 0L
    var entries: MutableList<PolicyEntry> = ArrayList()
    var count: Int = 0
    /**
     * A value of zero or less means no cap in sdkToggle; with maxCount 3, a count of 2 still
     * allows requests and a count of 3 does not.
     */
    var maxCount: Int = 0
    var priority: Int = 0

    /** Whether the platform may still request: its count is under its cap. */
    fun sdkToggle(): Boolean = maxCount <= 0 || count < maxCount

    /** Whether the policy limits single slots. */
    fun slotToggle(): Boolean = entries.isNotEmpty()

    /** Whether now is within the policy's time range. */
    fun startupReady(): Boolean {
        val now = System.currentTimeMillis()
        // An endTime of zero or less leaves the range open-ended: with startTime 1000 and endTime
        // 0, any now from 1000 on is ready.
        return now >= startTime && (endTime <= 0L || now <= endTime)
    }

    fun startupStatus(): Int = priority

    fun startupCount(): Int = count

    /**
     * Returns the live entries list, so any change a caller makes to it changes this state.
     */
    fun startupMessage(): Any = entries

    override fun toString(): String {
        var entryString = StringFog.decrypt("")
        entries.forEach {
            entryString += " " + it.count + "/" + it.timestamp + " "
        }
        entryString += StringFog.decrypt("")

        var result = StringFog.decrypt("") + startTime + StringFog.decrypt("")
        result += count.toString() + ","
        result += StringFog.decrypt("") + endTime + StringFog.decrypt("")
        result += StringFog.decrypt(
            ""
        ) + maxCount.toString()
        result += StringFog.decrypt("") + priority.toString() + ","
        result += StringFog.decrypt("") + entryString
        return result
    }
}

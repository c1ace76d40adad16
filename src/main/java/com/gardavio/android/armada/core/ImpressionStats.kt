/*
 * Keeps one process-wide set of timestamps from TimeUtils.now: the last impression and the last
 * click per space, and per space and material type. Readers get 0 for a pair that was never
 * recorded.
 */
package com.gardavio.android.armada.core

import com.gardavio.android.armada.utility.TimeUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * When each space, and each material type of a space, was last shown and last clicked.
 */
class ImpressionStats private constructor() {

    companion object {
        private val instance = ImpressionStats()

        @JvmStatic
        fun getInstance(): ImpressionStats = instance
    }

    /**
     * Concurrent maps let impressions and clicks be recorded and read from any thread without
     * locking.
     */
    private val shownBySpace = ConcurrentHashMap<Int, Long>()
    private val shownByType = ConcurrentHashMap<String, Long>()
    private val clickedBySpace = ConcurrentHashMap<Int, Long>()
    private val clickedByType = ConcurrentHashMap<String, Long>()

    /** Last impression of the space, or 0. */
    fun requestFillTime(space: Int): Long = shownBySpace[space] ?: 0L

    /** Last impression of the material type in the space, or 0. */
    fun requestLoadTime(space: Int, materialType: Int): Long = shownByType[key(space, materialType)] ?: 0L

    /** Records an impression. */
    fun trackEnqueueStart(space: Int, materialType: Int) {
        // One timestamp goes into both maps so the space entry and the type entry agree; they are
        // still written one after the other, not as one step.
        val now = TimeUtils.now()
        shownBySpace[space] = now
        shownByType[key(space, materialType)] = now
    }

    /** Last click in the space, or 0. */
    fun clickFillTime(space: Int): Long = clickedBySpace[space] ?: 0L

    /** Last click on the material type in the space, or 0. */
    fun clickLoadTime(space: Int, materialType: Int): Long = clickedByType[key(space, materialType)] ?: 0L

    /** Records a click. */
    fun requestEnqueueTime(space: Int, materialType: Int) {
        val now = TimeUtils.now()
        clickedBySpace[space] = now
        clickedByType[key(space, materialType)] = now
    }

    /**
     * Space 3 with material type 7 gives the key "3/7".
     */
    private fun key(space: Int, materialType: Int) = "$space/$materialType"
}

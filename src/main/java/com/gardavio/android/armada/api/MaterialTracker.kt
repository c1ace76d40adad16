/*
 * Records the timing and outcome of one material request, and keeps a shared registry of trackers
 * looked up by materialSpace. A tracker is registered with addMaterialTracker and can be fetched
 * with getMaterialTracker only while sent is false. toDataMap flattens its fields and extraData
 * into one map and marks the tracker sent, so later lookups skip it.
 */
package com.gardavio.android.armada.api

import com.torrevio.slice.cut.asmr.StringFog

open class MaterialTracker {

    companion object {

        private val materialTrackers: MutableList<MaterialTracker> = mutableListOf()

        fun addMaterialTracker(tracker: MaterialTracker) {
            materialTrackers.add(tracker)
        }

        /**
         * Scans in insertion order and returns the first tracker whose materialSpace matches and
         * which is not yet sent, or null if none matches.
         */
        fun getMaterialTracker(space: Int): MaterialTracker? {
            for (tracker in materialTrackers) {
                if (tracker.materialSpace == space && tracker.sent.not()) {
                    return tracker
                }
            }
            return null
        }
    }

    var materialSpace = 0
    var dataPath = ""
    var placement: String = ""
    var requestTime: Long = 0
    var fillTime: Long = 0
    var impressionTime: Long = 0
    var errorTime: Long = 0
    var errorReason = ""
    var sent = false
    var timeout = false

    var extraData: HashMap<String, Any> = HashMap(0)

    fun toDataMap(): HashMap<String, Any> {
        val result = HashMap<String, Any>()
        result[StringFog.decrypt("")] = materialSpace
        result[StringFog.decrypt("")] = placement
        result[StringFog.decrypt("")] = requestTime
        result[StringFog.decrypt("")] = fillTime
        result[StringFog.decrypt("")] = impressionTime
        result[StringFog.decrypt("")] = errorTime
        result[StringFog.decrypt("")] = errorReason
        // extraData is added last, so any of its keys that equal the fixed keys above replace
        // those values.
        result.putAll(extraData)
        // This is a side effect of building the map: after one call, getMaterialTracker no longer
        // returns this tracker.
        sent = true
        return result
    }
}

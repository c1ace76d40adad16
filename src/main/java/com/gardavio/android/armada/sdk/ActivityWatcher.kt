/*
 * Keeps an ordered list of started activities, keyed by their hash codes. Start and resume move an
 * activity to the end, stop drops it, and the end of the list is reported as the top.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity

/**
 * Follows the started activities of one foreground period; the top one is the last resumed.
 */
class ActivityWatcher {

    private class Entry(val name: String, val id: Int)

    private val started = ArrayList<Entry>()

    fun topActivityName(): String? = started.lastOrNull()?.name

    fun topActivityId(): Int? = started.lastOrNull()?.id

    fun onStarted(activity: Activity) {
        // Removing first keeps one entry per activity.
        remove(activity)
        started.add(Entry(activity.javaClass.name, activity.hashCode()))
    }

    fun onResumed(activity: Activity) {
        onStarted(activity)
    }

    fun onPaused(activity: Activity) {
    }

    fun onStopped(activity: Activity) {
        remove(activity)
    }

    fun finish() {
        started.clear()
    }

    private fun remove(activity: Activity) {
        started.removeAll { it.id == activity.hashCode() }
    }
}

/*
 * Groups activities from one or more Android task ids into a single trace and reports the trace
 * once all of its activities are destroyed. The owner calls track on each created activity,
 * updateCurrentActivity and clearCurrentActivity on start and stop, and reportIfFinished on
 * destroy. depth counts the creations recorded minus the destructions seen in the trace's own
 * tasks. A new task id joins the trace only while one of its activities is started, so a separate
 * task launched from the foreground is folded into the same trace.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import android.text.TextUtils
import com.gardavio.android.armada.utility.TimeUtils
import com.torrevio.slice.cut.asmr.StringFog
import org.json.JSONArray
import java.util.HashMap
import java.util.HashSet

internal class ActivityTaskTrace constructor(private val rootActivityName: String?, private val referrer: String?) {

    private val sessionIdValue: String = TimeUtils.now().toString()
    private val taskIds = HashSet<Int>()
    private val activityNames = JSONArray()

    private var startedWithRoot = false
    private var currentActivityName: String? = null
    private var depth = 0

    fun getSessionId() = sessionIdValue

    fun hasCurrentActivity(): Boolean {
        return !TextUtils.isEmpty(currentActivityName)
    }

    /**
     * Returns true when the activity joins this trace. The first call always accepts it because
     * depth starts at zero, and that call also records whether the activity is the root activity.
     */
    fun track(activity: Activity): Boolean {
        val activityTaskId = activity.taskId
        val activityName = activity.javaClass.name

        // New task
        if (depth == 0) {
            startedWithRoot = activityName == rootActivityName
            taskIds.add(activityTaskId)
            recordActivity(activityName)
            return true
        }

        // Same task
        if (taskIds.contains(activityTaskId)) {
            recordActivity(activityName)
            return true
        }

        // Different task, created while an activity of this task is started
        if (!TextUtils.isEmpty(currentActivityName)) {
            // The new task id is kept, so later activities in that task are accepted through the
            // same-task branch even after this trace has no current activity.
            taskIds.add(activityTaskId)
            recordActivity(activityName)
            return true
        }

        return false
    }

    private fun recordActivity(name: String) {
        depth += 1
        activityNames.put(name)
    }

    fun updateCurrentActivity(activity: Activity) {
        if (taskIds.contains(activity.taskId)) {
            currentActivityName = activity.javaClass.name
        }
    }

    fun clearCurrentActivity(activity: Activity) {
        if (taskIds.contains(activity.taskId)
                && activity.javaClass.name == currentActivityName) {
            currentActivityName = null
        }
    }

    /**
     * Only destructions in the trace's own task ids lower depth, but the finished check runs on
     * every call.
     */
    fun reportIfFinished(activity: Activity): Boolean {
        if (taskIds.contains(activity.taskId)) {
            depth -= 1
        }
        // Any depth at or below zero counts as finished, so the method returns true and the owner
        // drops the trace even when no data collector is set and nothing is recorded.
        if (depth <= 0) {
            if (ArmadaManager.sDataCollect != null) {
                val values = HashMap<String, Any>()
                values[StringFog.decrypt("")] = startedWithRoot

                if (referrer != null) {
                    values[StringFog.decrypt("")] = referrer
                }

                values[StringFog.decrypt("")] = activityNames.toString()
                values[StringFog.decrypt("")] = sessionIdValue
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), values)
                ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), values)
            }
            return true
        }
        return false
    }
}

package com.gardavio.android.armada.sdk.impression

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import com.gardavio.android.armada.utility.DeviceUtil
import com.gardavio.android.armada.utility.TimeUtil
import com.torrevio.slice.cut.asmr.StringFog
import java.util.Observable

class ImpressionMonitor : Observable() {

    class ImpressionState(
        var primaryState: Int = 0,
        var secondaryState: Int = 0,
        var resumedActivityId: Int = 0, // the id of the last resumed Activity
        var intentSource: String? = null,
        var pausedActivityId: Int = 0,
        var destroyedActivityId: Int = 0,
        var tertiaryState: Int = 0
    ) {
        // the last resumed Activity
        var primaryActivity: Activity? = null
        var secondaryActivity: Activity? = null
        var tertiaryActivity: Activity? = null
        var lastResumedActivityId = 0

        // copies the states, ids and intent source, but not the activities
        fun copy(): ImpressionState {
            return ImpressionState(
                primaryState,
                secondaryState,
                resumedActivityId,
                intentSource,
                pausedActivityId,
                destroyedActivityId,
                tertiaryState
            ).also { it.lastResumedActivityId = lastResumedActivityId }
        }

        override fun toString(): String {
            return StringFog.decrypt("") + primaryState + StringFog.decrypt("") + secondaryState +
                    StringFog.decrypt("") + resumedActivityId + StringFog.decrypt("") + (primaryActivity?.javaClass?.simpleName ?: "") +
                    StringFog.decrypt("") + pausedActivityId + StringFog.decrypt("") + (tertiaryActivity?.javaClass?.simpleName ?: "") +
                    StringFog.decrypt("") + destroyedActivityId + StringFog.decrypt("") + (secondaryActivity?.javaClass?.simpleName
                            ?: "") +
                    StringFog.decrypt("") + lastResumedActivityId + StringFog.decrypt("")
        }
    }

    private var activityTracker: ActivityTracker? = null
    private var screenReceiver: ScreenStateReceiver? = null
    private var tickReceiver: TickReceiver? = null
    var state: ImpressionState = ImpressionState()
        private set

    val currentActivityName: String?
        get() = activityTracker?.currentActivityName
    val activityCount: Int
        get() = activityTracker?.activityCount ?: 0
    val activityStartTime: Long
        get() = activityTracker?.activityStartTime ?: 0

    /**
     * Registers the activity lifecycle callbacks and the broadcast receivers
     */
    fun register(application: Application) {
        state = ImpressionState()

        with(application) {
            if (DeviceUtil.isPrimaryActive(this)) {
                state.primaryState = activeState
            } else {
                state.primaryState = inactiveState
            }

            if (DeviceUtil.Companion.isSecondaryActive(this)) {
                state.secondaryState = secondaryActiveState
            } else {
                state.secondaryState = secondaryInactiveState
            }

            if (DeviceUtil.Companion.isTertiaryAvailable(this) && DeviceUtil.Companion.isTertiaryActive(this)) {
                state.tertiaryState = tertiaryActiveState
            } else {
                state.tertiaryState = tertiaryInactiveState
            }
        }

        activityTracker = ActivityTracker().also {
            application.registerActivityLifecycleCallbacks(it)
        }

        screenReceiver = ScreenStateReceiver().also {
            application.registerReceiver(it, IntentFilter().apply {
                addAction(StringFog.decrypt(""))
                addAction(StringFog.decrypt(""))
                addAction(StringFog.decrypt(""))
                addAction(StringFog.decrypt(""))
            })
        }

        tickReceiver = TickReceiver().also {
            application.registerReceiver(it, IntentFilter().apply {
                addAction(StringFog.decrypt(""))
            })
        }
    }

    /**
     * Unregisters the activity lifecycle callbacks and the broadcast receivers
     */
    fun unregister(application: Application) {
        with(application) {
            unregisterActivityLifecycleCallbacks(activityTracker)
            unregisterReceiver(screenReceiver)
            unregisterReceiver(tickReceiver)
        }
    }

    /**
     * Stores a copy of the state and notifies the observers
     */
    private fun publishState(s: ImpressionState) {
        state = s.copy()
        setChanged()
        notifyObservers(s)
    }

    private fun applySecondaryState(code: Int) {
        val curr = state.copy()
        curr.secondaryState = code
        publishState(curr)
    }

    private fun applyPrimaryState(code: Int) {
        val curr = state.copy()
        curr.primaryState = code
        publishState(curr)
    }

    private fun applyTertiaryState(code: Int) {
        val curr = state.copy()
        curr.tertiaryState = code
        publishState(curr)
    }

    private fun trackActivityResumed(activity: Activity) {
        val curr = state.copy()
        curr.resumedActivityId = activity.hashCode()
        curr.primaryActivity = activity
        if (curr.resumedActivityId == curr.destroyedActivityId) {
            curr.destroyedActivityId = 0
            curr.secondaryActivity = null
        }
        curr.intentSource = activity.intent.getStringExtra(StringFog.decrypt(""))
        publishState(curr)
    }

    private fun trackActivityDestroyed(activity: Activity) {
        val curr = state.copy()
        curr.destroyedActivityId = activity.hashCode()
        curr.secondaryActivity = activity
        publishState(curr)
    }

    private fun trackActivityPaused(activity: Activity) {
        val curr = state.copy()
        curr.pausedActivityId = activity.hashCode()
        curr.tertiaryActivity = activity
        publishState(curr)
    }

    private fun refreshState() {
        val curr = state.copy()
        curr.lastResumedActivityId = curr.resumedActivityId
        publishState(curr)
    }

    /**
     * BroadcastReceiver: refreshes the state on each tick broadcast
     */
    private inner class TickReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (isDebug) {
                Log.d(tag, StringFog.decrypt(""))
            }
            refreshState()
        }
    }

    /**
     * BroadcastReceiver: updates the states from system broadcasts
     */
    private inner class ScreenStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                StringFog.decrypt("") -> {
                    if (isDebug) {
                        Log.d(tag, StringFog.decrypt(""))
                    }
                    applySecondaryState(secondaryActiveState)
                }
                StringFog.decrypt("") -> {
                    applyTertiaryState(tertiaryInactiveState)
                }
                StringFog.decrypt("") -> {
                    if (isDebug) {
                        Log.d(tag, StringFog.decrypt(""))
                    }
                    applySecondaryState(secondaryInactiveState)
                    if (DeviceUtil.Companion.isTertiaryActive(context)) {
                        applyTertiaryState(tertiaryActiveState)
                    }
                }
                StringFog.decrypt("") -> {
                    if (isDebug) {
                        Log.d(tag, StringFog.decrypt("") +
                                StringFog.decrypt(
                                    if (intent.getBooleanExtra(StringFog.decrypt(""), false)) {
                                        ""
                                    } else {
                                        ""
                                    }
                                )
                        )
                    }
                    applyPrimaryState(
                        if (intent.getBooleanExtra(StringFog.decrypt(""), false)) {
                            inactiveState
                        } else {
                            activeState
                        }
                    )
                }
            }
        }
    }

    /**
     * Tracks the activity stack with its start time and activity names
     */
    private inner class ActivityTracker : Application.ActivityLifecycleCallbacks {

        private var currentSession: ActivitySession? = null

        val currentActivityName: String?
            get() = if (currentSession?.isExpired == false) {
                currentSession?.rootActivityName
            } else {
                null
            }

        val activityCount: Int
            get() = if (currentSession?.isExpired == false) {
                currentSession?.depth ?: 0
            } else {
                0
            }

        val activityStartTime: Long
            get() = if (currentSession?.isExpired == false) {
                currentSession?.startTime ?: 0
            } else {
                0
            }

        private inner class ActivitySession {
            var rootActivityName: String = ""
            var latestActivityName: String = ""
            var startTime: Long = 0L
            var depth: Int = 0
            var stopTime: Long = 0L

            val isExpired: Boolean
                get() = (stopTime > 0) && (TimeUtil.now() - stopTime > 5000)

            // first session
            constructor(activityName: String) {
                latestActivityName = activityName
                rootActivityName = activityName
                startTime = TimeUtil.now()
            }

            // following session
            constructor(activityName: String, root: ActivitySession) {
                latestActivityName = activityName
                rootActivityName = root.rootActivityName
                startTime = root.startTime
                depth = root.depth + 1
            }

            fun markStopped(activityName: String) {
                if (activityName == latestActivityName) {
                    stopTime = TimeUtil.now()
                }
            }
        }

        override fun onActivityStarted(activity: Activity) {
            currentSession?.takeUnless { it.isExpired }?.let {
                currentSession = ActivitySession(activity.javaClass.name, it)
            } ?: run {
                currentSession = ActivitySession(activity.javaClass.name)
            }
        }

        override fun onActivityResumed(activity: Activity) {
            if (isDebug) {
                Log.d(tag, StringFog.decrypt("") + activity.javaClass.simpleName + StringFog.decrypt("") + activity.hashCode())
            }
            trackActivityResumed(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            trackActivityPaused(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            currentSession?.markStopped(activity.javaClass.name)
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (isDebug) {
                Log.d(tag, StringFog.decrypt("") + activity.javaClass.simpleName + StringFog.decrypt("") + activity.hashCode())
            }
            trackActivityDestroyed(activity)
        }

        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
    }

    companion object {
        val tag: String = ImpressionMonitor::class.java.simpleName
        val isDebug = false
        const val activeState = 0
        const val inactiveState = 1
        const val secondaryActiveState = 0
        const val secondaryInactiveState = 1
        const val tertiaryActiveState = 0
        const val tertiaryInactiveState = 1

        val instance: ImpressionMonitor
            get() = instanceLazy.value

        private val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ImpressionMonitor()
        }
    }
}

/*
 * A private Relay serves both as the AppStateChangedListener handed to the base lifecycle callback
 * and as the holder of the single OnStatusChangeListener. It unwraps the weak activity of each
 * foreground or background event and forwards it. Activity starts are forwarded directly.
 */
package com.dorvitec.business.func.material.resume

import android.app.Activity
import com.dorvitec.business.func.apptracer.AppStateChangedListener
import com.dorvitec.business.func.apptracer.WKBaseActivityLifecycleCallback
import java.lang.ref.WeakReference

/**
 * Tells its listener of each activity that starts, then of the app coming to the foreground or
 * going to the background (as the tracer sees it, a configuration change aside).
 */
class ResumeActivityLifecycleCallbacks private constructor(private val relay: Relay) :
    WKBaseActivityLifecycleCallback(relay) {

    /**
     * The public constructor makes the Relay itself, so the base's listener and the object that
     * setOnStatusChangeListneer fills are always the same.
     */
    constructor() : this(Relay())

    interface OnStatusChangeListener {
        fun onApplicationForeground(activity: Activity)
        fun onApplicationBackground(activity: Activity)
        fun onActivityStarted(activity: Activity)
    }

    private class Relay : AppStateChangedListener {
        var listener: OnStatusChangeListener? = null

        override fun onAppEnterForeground(activityName: String, activity: WeakReference<Activity>) {
            // An activity that has already been collected is skipped, and so is any event that
            // comes before a listener is set.
            activity.get()?.let { listener?.onApplicationForeground(it) }
        }

        override fun onAppEnterBackground(activityName: String, activity: WeakReference<Activity>) {
            activity.get()?.let { listener?.onApplicationBackground(it) }
        }
    }

    fun setOnStatusChangeListneer(listener: OnStatusChangeListener) {
        relay.listener = listener
    }

    override fun onActivityStarted(activity: Activity) {
        // The listener hears of the start before super.onActivityStarted runs.
        relay.listener?.onActivityStarted(activity)
        super.onActivityStarted(activity)
    }
}

/*
 * Counts started activities to spot foreground and background changes. A flag carries the
 * configuration change of the last stopped activity over to the next start, so a rotation sends
 * neither callback.
 */
package com.dorvitec.business.func.apptracer

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Follows the app's activities for the tracer: the app enters the foreground when its first
 * activity starts and the background when its last one stops, a configuration change aside.
 * [topActivity] is the activity resumed last while the app is in the foreground, [lastTopActivity]
 * the one before it.
 */
open class WKBaseActivityLifecycleCallback(private val listener: AppStateChangedListener) :
    Application.ActivityLifecycleCallbacks {

    var topActivity: String? = null
        private set
    var lastTopActivity: String? = null
        private set

    /**
     * The number of activities started and not yet stopped.
     */
    private var started = 0
    private var changingConfigurations = false

    override fun onActivityStarted(activity: Activity) {
        // Post-increment, so the check compares the count from before this start.
        if (started++ == 0 && !changingConfigurations) {
            listener.onAppEnterForeground(activity.javaClass.name, WeakReference(activity))
        }
        // Cleared on every start, so the skip covers only the first start after a configuration
        // change.
        changingConfigurations = false
    }

    override fun onActivityResumed(activity: Activity) {
        // Kept before overwriting, so the activity resumed before the current one stays known.
        lastTopActivity = topActivity
        topActivity = activity.javaClass.name
    }

    override fun onActivityStopped(activity: Activity) {
        if (--started == 0) {
            // Read only when the last activity stops. For example, rotating a single screen: the
            // stop takes the count to 0 and sets the flag, so no background callback is sent. The
            // new start takes the count back to 1 and sends no foreground callback.
            changingConfigurations = activity.isChangingConfigurations
            if (!changingConfigurations) {
                // Cleared on a real move to the background, so topActivity stays null while the
                // app is in the background.
                topActivity = null
                listener.onAppEnterBackground(activity.javaClass.name, WeakReference(activity))
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}

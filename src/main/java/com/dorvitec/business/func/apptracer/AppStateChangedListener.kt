/*
 * WKBaseActivityLifecycleCallback calls these with the activity's class name and a weak reference,
 * so a listener doesn't keep the activity alive.
 */
package com.dorvitec.business.func.apptracer

import android.app.Activity
import java.lang.ref.WeakReference

interface AppStateChangedListener {

    fun onAppEnterForeground(activityName: String, activity: WeakReference<Activity>)

    fun onAppEnterBackground(activityName: String, activity: WeakReference<Activity>)
}

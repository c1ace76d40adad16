/*
 * Tracks whether an activity extending WKBaseLaunchActivity is on screen and, while it is, records
 * the reason extra of one broadcast through wwkk.dp().record. init must be called with the
 * Application. It registers the lifecycle callback that sets the flag on resume and clears it on
 * stop, and a receiver for one decrypted action. The receiver reads the flag through the shared
 * callback field.
 */
package com.dorvitec.business.utils

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.base.WKBaseLaunchActivity
import com.dorvitec.business.wwkk

class WKBLauncherQuitSave private constructor() {
    companion object {
        val TAG = WKBLauncherQuitSave::class.java.simpleName
        /**
         * This is the single shared instance, and the private constructor leaves INSTANCE as the
         * only way to get one.
         */
        val INSTANCE = WKBLauncherQuitSave()
    }

    private var callback: LifecycleCallback? = null
    fun init(application: Application) {
        // The callback is stored before the receiver is registered, so onReceive can already read
        // the flag.
        callback = LifecycleCallback().apply {
            application.registerActivityLifecycleCallbacks(this)
        }
        val intentFilter = IntentFilter(StringFog.decrypt(""))
        application.registerReceiver(HomeReceiver(), intentFilter)
    }

    inner class HomeReceiver : BroadcastReceiver() {
        val SYSTEM_DIALOG_REASON_KEY = StringFog.decrypt("")
        override fun onReceive(context: Context, intent: Intent) {
            var action: String? = intent.action
            // Events are recorded only while the flag is set and the action matches the decrypted
            // string. A missing extra is recorded as an empty string.
            if (callback?.isLauncherResume() == true) {
                if (StringFog.decrypt("") == action) {
                    val homeKey = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY)
                    val params = HashMap<String, Any>()
                    params[SYSTEM_DIALOG_REASON_KEY] = homeKey ?: ""
                    wwkk.dp().record(StringFog.decrypt(""), params)
                }
            }
        }

    }

    inner class LifecycleCallback : Application.ActivityLifecycleCallbacks {
        private var isLauncherResume = false
        fun isLauncherResume(): Boolean {
            return isLauncherResume
        }

        fun setLauncherResume(isLauncherResume: Boolean) {
            this.isLauncherResume = isLauncherResume
        }

        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityResumed(activity: Activity) {
            // isAssignableFrom also matches subclasses, so any activity extending
            // WKBaseLaunchActivity sets the flag.
            if (WKBaseLaunchActivity::class.java.isAssignableFrom(activity.javaClass)) {
                isLauncherResume = true
            }
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
            // The flag is cleared on stop rather than on pause, so it stays set while the launch
            // activity is partly covered but still visible.
            if (WKBaseLaunchActivity::class.java.isAssignableFrom(activity.javaClass)) {
                isLauncherResume = false
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }

    }
}

/*
 * Starts a debug overlay. On Android M and later it first checks overlay permission, and if that
 * is missing it may open the system settings screen instead of showing anything. With permission,
 * or on older versions, it builds a DebugUiController for the given modules, then starts and binds
 * DebugUiService. Once connected, the service receives the controller and starts the modules.
 * uninstall unbinds and stops the service, and mServiceBound keeps the unbind from running twice.
 */
package com.valtarel.tracker.debug.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings

import com.valtarel.tracker.debug.base.AbstractBaseModule
import com.valtarel.tracker.tracer.utils.SPUtils

class DebugUi(
    private val application: Context,
    private val modules: List<AbstractBaseModule<*>>,
    private val config: Config
) {

    /**
     * Rebuilt by each show() call that passes the permission check, and handed to the service only
     * in onServiceConnected.
     */
    private var mDebugUiController: DebugUiController? = null
    private var mMainHandler = Handler(Looper.getMainLooper())
    private var mDebugUiService: DebugUiService? = null
    private var mServiceBound = false

    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast requires the service to run in this process and return a
            // DebugUiService.LocalBinder; any other binder throws ClassCastException.
            mDebugUiService = (service as DebugUiService.LocalBinder).getService()
            mDebugUiService?.setDebugViewController(mDebugUiController)
            mDebugUiService?.startModules()
        }

        // Nothing is reset here; mDebugUiService is cleared only in unBindDebugViewService.
        override fun onServiceDisconnected(name: ComponentName?) {

        }
    }

    fun show() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(application)) {
                // The overlay permission screen is opened only once unless configured to always show it
                var show = false
                if (config.isAlwaysShowOverlaySetting) {
                    show = true
                } else {
                    // In this branch show() returns without building the overlay, so the caller
                    // must call show() again after the user grants permission.
                    val debugViewSP = SPUtils.getInstance("debug_view_config")
                    val hasShowedOverlaySetting = debugViewSP
                        .getBoolean("is_showed_overlay_setting", false)

                    if (!hasShowedOverlaySetting) {
                        show = true
                        debugViewSP.put("is_showed_overlay_setting", true)
                    }
                }

                if (show) {
                    val intent =
                        Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:${application.packageName}"))
                    // Needed because application need not be an Activity, and starting an activity
                    // from a non-Activity context without this flag throws.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    application.startActivity(intent)
                }
            } else {
                mDebugUiController = DebugUiController(application, config)
                mDebugUiController?.setModules(modules)
                startAndbindDebugViewService()
            }
        } else {
            mDebugUiController = DebugUiController(application, config)
            mDebugUiController?.setModules(modules)
            startAndbindDebugViewService()
        }
    }

    private fun startAndbindDebugViewService() {
        val debugViewServiceIntent = DebugUiService.createIntent(application)
        application.startService(debugViewServiceIntent)
        // If binding fails the service stays started while mServiceBound stays false, so uninstall
        // still stops it but skips the unbind.
        if (!application.bindService(debugViewServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            throw RuntimeException("Could not bind service")
        }
        mServiceBound = true
    }

    fun uninstall() {
        unBindDebugViewService()
        // The service was both started and bound, so it can be destroyed only after the unbind and
        // this stop.
        application.stopService(DebugUiService.createIntent(application))
    }

    private fun unBindDebugViewService() {
        if (mServiceBound) {
            application.unbindService(mServiceConnection)
            mServiceBound = false
            mDebugUiService = null
        }
    }

    /**
     * Passed unchanged to DebugUiController; within this class only isAlwaysShowOverlaySetting is
     * read.
     */
    class Config(val bgColor: Int, val viewWidth: Int, val maxLines: Int,
                 val isAlwaysShowOverlaySetting: Boolean)
}

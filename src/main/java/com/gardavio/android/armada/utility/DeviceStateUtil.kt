/*
 * Reads whether the app is in front from its own process importance, and whether the screen is on
 * from PowerManager's interactive flag.
 */
package com.gardavio.android.armada.utility

import android.app.ActivityManager
import android.content.Context
import android.os.PowerManager

/**
 * Whether the app is in front and the screen is on.
 */
object DeviceStateUtil {

    @JvmStatic
    fun isForeground(context: Context): Boolean {
        val state = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(state)
        // Lower importance values mean more prominent, so foreground and visible both count. The
        // context argument is not used.
        return state.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    @JvmStatic
    fun isScreenOn(context: Context): Boolean {
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        return power?.isInteractive ?: false
    }
}

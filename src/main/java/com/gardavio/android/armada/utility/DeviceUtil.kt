/*
 * Offers four device checks as companion functions, each passing to DeviceInfo or DeviceStateUtil
 * or probing the keyguard service.
 */
package com.gardavio.android.armada.utility

import android.content.Context

/**
 * The device states that impressions are judged by: the network, the screen and the lock screen.
 */
class DeviceUtil {
    /**
     * isTertiaryAvailable only tests that a keyguard service exists, not that a lock is set.
     * isTertiaryActive reads whether it currently shows.
     */
    companion object {
        /** Whether a network is connected. */
        fun isPrimaryActive(context: Context): Boolean = DeviceInfo.isNetworkAvailable(context)

        /** Whether the screen is on. */
        fun isSecondaryActive(context: Context): Boolean = DeviceStateUtil.isScreenOn(context)

        /** Whether the device has a lock screen. */
        fun isTertiaryAvailable(context: Context): Boolean =
            context.getSystemService(Context.KEYGUARD_SERVICE) != null

        /** Whether the lock screen shows. */
        fun isTertiaryActive(context: Context): Boolean = DeviceInfo.isLocked(context)
    }
}

/*
 * Turns each battery broadcast into a percentage kept in a shared holder, which any thread can
 * read.
 */
package com.dorvitec.business.atc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager

/**
 * Keeps the battery level (percent) that the sticky battery broadcast gives, for the anti-cheat
 * records; registered by [AntiCheatHelper.init].
 */
class WKBaseBatteryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // A missing extra gives -1 and is ignored, and scale > 0 prevents a division by zero. For
        // example, level 45 of scale 50 gives 90.
        if (level >= 0 && scale > 0) {
            BatteryHolder.level = level * 100 / scale
        }
    }

    object BatteryHolder {
        /**
         * Volatile, so a read on any thread sees the latest level.
         */
        @Volatile
        internal var level = -1

        /** The last level received, or -1 before the first. */
        fun getBatteryLevel(): Int = level
    }
}

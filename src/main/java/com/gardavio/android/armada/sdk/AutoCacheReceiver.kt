/*
 * Routes each auto-cache alarm to the shared AutoCacheManager by its action, passing on the space
 * and time the alarm carries. Other actions are ignored, and an absent extra is passed on as 0.
 */
package com.gardavio.android.armada.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the auto-cache alarms of [AutoCacheManager]: a load is due, a cache window starts, or a
 * window ends.
 */
class AutoCacheReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val manager = AutoCacheManager.obtainInstance()
        val space = intent.getIntExtra(AutoCacheManager.EXTRA_SPACE, 0)
        val time = intent.getLongExtra(AutoCacheManager.EXTRA_TIME, 0L)
        when (intent.action) {
            AutoCacheManager.ACTION_LOAD -> manager.performAutoCache(context, space)
            AutoCacheManager.ACTION_CACHE -> manager.setCacheDelay(context, space, time)
            AutoCacheManager.ACTION_REFRESH -> manager.updateCacheDelay(context, space, time)
        }
    }
}

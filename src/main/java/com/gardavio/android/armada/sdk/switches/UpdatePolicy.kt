/*
 * Decides whether the switch config is due for a fetch by comparing the stored last-update time
 * with the current clock.
 */
package com.gardavio.android.armada.sdk.switches

import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.TimeUtils
import java.util.concurrent.TimeUnit

/**
 * The switch config is fetched again three hours after its last update.
 */
class UpdatePolicy {
    fun shouldFetch(): Boolean {
        // Missing settings count as time 0, so the fetch is due whenever the clock is more than
        // three hours past the epoch.
        val last = ArmadaManager.sSettings?.getLastSwitchConfigUpdateTime() ?: 0L
        return TimeUtils.now() - last >= TimeUnit.HOURS.toMillis(3)
    }
}

/*
 * Decides whether a function config may be requested again, using a per-id request count and last
 * request time kept in IMaterialSettings. The count's position in a 7-step cycle picks the minimum
 * wait: 1 hour at step 0, 5 minutes at steps 1, 2, 3 and 5, and 20 minutes at steps 4 and 6.
 * Network availability is checked first and can be replaced by networkOverride.
 */
package com.gardavio.android.armada.sdk.config

import androidx.annotation.VisibleForTesting
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.sdk.AdSession
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.TimeUtils
import com.torrevio.slice.cut.asmr.StringFog

internal class RequestThrottler {

    private val materialSettings: IMaterialSettings

    /**
     * With throttleEnabled set, the real network check is skipped and networkOverride is returned.
     */
    val networkUsable: Boolean
        get() = if (throttleEnabled) {
            // Use the mocked network status when enabled.
            networkOverride
        } else DeviceInfo.isNetworkAvailable(ArmadaManager.sHostContext)

    constructor(materialSettings: IMaterialSettings) {
        this.materialSettings = materialSettings
    }

    /**
     * @param functionId configId
     * @return true need refresh, false don`t need
     */
    fun shouldRequest(functionId: Int): Boolean {

        if (!networkUsable) {
            return false
        }
        val currentTimeMillis = TimeUtils.currentTimeMillis()
        var duration = 0L
        val lastRequestTime = materialSettings.getFunctionConfigLastRequestTime(functionId)
        val requestTimes = materialSettings.getFunctionConfigRequestTimes(functionId)

        // A count of zero means the id was never requested, so the request is allowed without
        // looking at the time.
        if (requestTimes != 0) {
            duration = currentTimeMillis - lastRequestTime
        } else {
            return true
        }
        // Example: count 11 gives 11 % 7 = 4, so a request 15 minutes after the last is refused,
        // while one after 25 minutes is allowed.
        val current = requestTimes % cycleLength
        when (current) {
            0 -> if (duration < longIntervalMs) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLog.instance.infoFor(AdSession(functionId), StringFog.decrypt(""))
                }
                return false
            } else {
                return true
            }
            1, 2, 3, 5 -> if (duration < shortIntervalMs) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLog.instance.infoFor(AdSession(functionId), StringFog.decrypt(""))
                }
                return false
            } else {
                return true
            }
            4, 6 -> if (duration < mediumIntervalMs) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLog.instance.infoFor(AdSession(functionId), StringFog.decrypt(""))
                }
                return false
            } else {
                return true
            }
        }

        // Reached only for a remainder outside 0..6, such as one from a negative count.
        return false
    }

    companion object {
        /**
         * Short interval for throttle in ms
         */
        const val shortIntervalMs: Long = 5 * 60 * 1000

        /**
         * Medium interval for throttle in ms
         */
        const val mediumIntervalMs: Long = 20 * 60 * 1000

        /**
         * Long interval for throttle in ms
         */
        const val longIntervalMs: Long = 60 * 60 * 1000

        @VisibleForTesting
        var throttleEnabled = false

        /**
         * Sets network accessibility.
         */
        @VisibleForTesting
        var networkOverride: Boolean = false

        private var cycleLength = 7
    }
}

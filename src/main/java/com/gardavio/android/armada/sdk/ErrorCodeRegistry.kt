/*
 * Keeps an error code and an error count per config version in two concurrent maps shared across
 * the process. setConfigError records CFG with a count, setErrorCode changes only the code, and
 * remove clears both; a version with no entry reads as MtrErCd.N and 0.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.api.MtrErCd
import java.util.concurrent.ConcurrentHashMap

object ErrorCodeRegistry {
    private val errorCodes = ConcurrentHashMap<Int, MtrErCd>()
    private val errorCounts = ConcurrentHashMap<Int, Int>()

    fun remove(configVersion: Int) {
        errorCodes.remove(configVersion)
        errorCounts.remove(configVersion)
    }

    fun setConfigError(configVersion: Int, errCount: Int) {
        errorCodes[configVersion] = MtrErCd.CFG
        errorCounts[configVersion] = errCount
    }

    fun setErrorCode(configVersion: Int, errCd: MtrErCd) {
        errorCodes[configVersion] = errCd
    }

    fun getErrorCode(configVersion: Int): MtrErCd = errorCodes[configVersion] ?: MtrErCd.N

    fun getErrorCount(configVersion: Int): Int = errorCounts[configVersion] ?: 0
}

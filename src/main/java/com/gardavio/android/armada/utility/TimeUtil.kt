/*
 * Forwards now() to TimeUtils, so both report the same millisecond clock.
 */
package com.gardavio.android.armada.utility

/**
 * [TimeUtils] under the name some files use.
 */
object TimeUtil {

    @JvmStatic
    fun now(): Long = TimeUtils.now()
}

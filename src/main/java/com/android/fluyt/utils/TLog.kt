/*
 * Forwards info-level messages to android.util.Log; DBG is fixed at false.
 */
package com.android.fluyt.utils

import android.util.Log

object TLog {
    val DBG = false

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}

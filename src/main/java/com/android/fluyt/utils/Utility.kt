/*
 * Finds the running-process record whose pid matches the current process. It returns the part of
 * that process's name after the last occurrence of a separator string. It returns null when the
 * system service, the process list or a matching non-empty name is unavailable.
 */
package com.android.fluyt.utils

import android.app.ActivityManager
import android.content.Context
import android.text.TextUtils

import com.torrevio.slice.cut.asmr.StringFog

object Utility {

    fun getCurrentProcessShortName(context: Context): String? {
        val manager = context.getSystemService(StringFog.decrypt(""))
                as ActivityManager?
        manager?.apply {
            val procInfos: List<ActivityManager.RunningAppProcessInfo>? = try {
                runningAppProcesses
            } catch (e: Exception) {
                // This return leaves the whole function with null, not just the try expression.
                return null
            }

            if (procInfos == null) {
                return null
            }

            for (proc in procInfos) {
                if (proc.pid == android.os.Process.myPid()) {
                    if (!TextUtils.isEmpty(proc.processName)) {
                        val last = proc.processName.lastIndexOf(StringFog.decrypt(""))
                        // When the separator is absent, the result is a fixed fallback string
                        // rather than the full process name.
                        return if (last >= 0) proc.processName.substring(last + 1) else StringFog.decrypt("")
                    }
                }
            }
        }

        return null
    }

}

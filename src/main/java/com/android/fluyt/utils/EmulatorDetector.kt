/*
 * Checks build properties and the network operator name for emulator signs, records the result as
 * a data point, and returns it.
 */
package com.android.fluyt.utils

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.android.fluyt.sdk.Fluyt

/** Tells whether the app runs on an emulator, and records the answer as a data point. */
object EmulatorDetector {

    const val EVENT = "fluyt_emulator"
    const val KEY_EMULATOR = "emulator"

    fun isRunOnEmulator(context: Context): Boolean {
        // Null when there is no telephony service. Null never equals "Android", so that check then
        // fails.
        val operator = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.networkOperatorName
        val emulator = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" || operator == "Android"
        // Recorded only when Fluyt's collector exists, but the answer is returned either way. Each
        // call records again.
        Fluyt.fluytDataCollector?.record(EVENT, mapOf(KEY_EMULATOR to emulator))
        return emulator
    }
}

/*
 * Reads carrier and locale details from the device: the network operator, the SIM operator split
 * into its first three characters and the rest, the configured locale as a lowercase language and
 * country string, and the country alone. Each reader returns an empty string or null instead of
 * throwing when the context, resources or telephony service are missing.
 */
package com.dorvitec.business.utils

import android.content.Context
import android.telephony.TelephonyManager
import android.text.TextUtils

import com.torrevio.slice.cut.asmr.StringFog

import java.util.Locale

object Utility {

    /**
     * 运营商信息
     */
    fun getMncNetwork(context: Context): String? {
        // The cast is to a nullable type, so a missing service yields an empty string instead of a
        // crash.
        val telephonyManager = context.getSystemService(StringFog.decrypt("")) as TelephonyManager?
        return telephonyManager?.networkOperator ?: ""
    }

    /**
     * 区域信息
     */
    fun getLocale(context: Context?): String {
        if (context == null) {
            return ""
        }
        val resources = context.resources
        if (resources != null) {
            val locale = resources.configuration.locale
            // Language and country are joined by the decrypted separator and lowercased with the
            // default locale.
            return (locale.language + StringFog.decrypt("") + locale.country).lowercase(Locale.getDefault())
        }
        return ""
    }

    /**
     * 区域信息
     */
    fun getCountryCode(context: Context?): String {
        if (context == null) {
            return ""
        }
        val resources = context.resources
        if (resources != null) {
            val locale = resources.configuration.locale
            return locale.country
        }
        return ""
    }

    /**
     * sim卡运营商代码，和mcc，mnc相同
     */
    fun getMncSim(context: Context): String {
        val telephonyManager = context.getSystemService(StringFog.decrypt("")) as TelephonyManager?
        try {
            // The SIM operator is read only once the SIM is ready, and any exception from the
            // telephony call is swallowed and falls through to the empty result.
            if (telephonyManager != null && telephonyManager.simState == TelephonyManager.SIM_STATE_READY) {
                return telephonyManager.simOperator
            }
        } catch (ignored: Exception) {
        }
        return ""
    }

    fun getMnc(context: Context): String? {
        val mncSim = getMncSim(context)
        // Values shorter than five characters give null. For an operator string such as 310260,
        // getMcc returns 310 and getMnc returns 260.
        if (TextUtils.isEmpty(mncSim) || mncSim.length < 5) {
            return null
        }
        return mncSim.substring(3, mncSim.length)
    }

    fun getMcc(context: Context): String? {
        val mncSim = getMncSim(context)
        if (TextUtils.isEmpty(mncSim) || mncSim.length < 5) {
            return null
        }
        return mncSim.substring(0, 3)
    }


}

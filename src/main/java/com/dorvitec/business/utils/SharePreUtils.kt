package com.dorvitec.business.utils

import android.content.Context
import android.content.SharedPreferences
import com.dorvitec.business.wwkk

/**
 * The business layer's settings, kept in the app's shared preferences.
 */
class SharePreUtils private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getString(key: String, defValue: String): String? = read(defValue) { prefs.getString(key, defValue) }

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun getStringValue(key: String): String? = read(null) { prefs.getString(key, null) }

    fun setStringValue(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun getInt(key: String, defValue: Int): Int = read(defValue) { prefs.getInt(key, defValue) }

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun setIntValue(key: String, value: Int) = putInt(key, value)

    fun getLong(key: String, defValue: Long): Long = read(defValue) { prefs.getLong(key, defValue) }

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    /** A value of another type under the key reads as the default (as Fluyt's SharedPreferenceHelper does). */
    private inline fun <T> read(defValue: T, get: () -> T): T =
        try {
            get()
        } catch (e: Exception) {
            defValue
        }

    companion object {
        private const val PREFS_NAME = "wkbase_settings"

        fun getInstance(): SharePreUtils = getInstance(wwkk.app())

        fun getInstance(context: Context): SharePreUtils = SharePreUtils(context)
    }
}

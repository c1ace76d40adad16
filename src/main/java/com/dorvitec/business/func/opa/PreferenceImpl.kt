/*
 * Stores and reads typed values for the opa library in a single app-private SharedPreferences file
 * whose name is fixed in the companion object. Each put opens its own editor and commits it with
 * apply, which updates the in-memory values at once and writes them to disk in the background.
 * Doubles have no native SharedPreferences type, so they go in and come out as long bit patterns.
 * If the preferences object is null, puts do nothing and gets return the caller's default.
 */
package com.dorvitec.business.func.opa

import android.content.Context
import android.content.SharedPreferences
import com.cloud.opa.platform.IPreference
import com.torrevio.slice.cut.asmr.StringFog

class PreferenceImpl(context: Context) : IPreference {

    private val mSharedPreferences: SharedPreferences?

    init {
        // MODE_PRIVATE limits the file to this app.
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)
    }

    override fun put(key: String, value: Boolean) {
        mSharedPreferences?.edit()?.putBoolean(key, value)?.apply()
    }

    override fun put(key: String, value: String) {
        mSharedPreferences?.edit()?.putString(key, value)?.apply()
    }

    override fun put(key: String, value: Int) {
        mSharedPreferences?.edit()?.putInt(key, value)?.apply()
    }

    override fun put(key: String, value: Long) {
        mSharedPreferences?.edit()?.putLong(key, value)?.apply()
    }

    override fun put(key: String, value: Double) {
        // Doubles are stored as their raw long bits
        mSharedPreferences?.edit()?.putLong(key, java.lang.Double.doubleToRawLongBits(value))?.apply()
    }

    override fun get(key: String, defaultValue: Boolean): Boolean {
        return if (mSharedPreferences != null) mSharedPreferences.getBoolean(key, defaultValue) else defaultValue
    }

    override fun get(key: String, defaultValue: String?): String? {
        return if (mSharedPreferences != null) mSharedPreferences.getString(key, defaultValue) else defaultValue
    }

    override fun get(key: String, defaultValue: Int): Int {
        return if (mSharedPreferences != null) mSharedPreferences.getInt(key, defaultValue) else defaultValue
    }

    override fun get(key: String, defaultValue: Long): Long {
        return if (mSharedPreferences != null) mSharedPreferences.getLong(key, defaultValue) else defaultValue
    }

    /**
     * The default is encoded to bits as well, so a missing key decodes back to exactly
     * defaultValue. For example, 1.5 becomes its bit pattern and is then converted back to 1.5.
     */
    override fun get(key: String, defaultValue: Double): Double {
        return if (mSharedPreferences != null) java.lang.Double.longBitsToDouble(mSharedPreferences.getLong(key, java.lang.Double.doubleToRawLongBits(defaultValue))) else defaultValue;
    }

    companion object {
        private val SHARED_PREFERENCE_NAME = StringFog.decrypt("")
    }

}

/*
 * Wraps a named private SharedPreferences file with typed getters and setters that never throw.
 * When the file can't be opened or an access fails, reads return the caller's default and writes
 * are dropped. The file is opened lazily through the sharedPreferences property using
 * Fluyt.hostContext, then cached in mPreferences. Until a host context exists, every call retries
 * the lookup. Writes use apply(), and the add methods are built from the matching get and set
 * pair.
 */
package com.android.fluyt.utils

import android.content.Context
import android.content.SharedPreferences

import com.android.fluyt.sdk.Fluyt

class SharedPreferenceHelper(private val mFileName: String) {

    /**
     * Stays null until a host context is available; once set, it is reused for the lifetime of
     * this helper.
     */
    private var mPreferences: SharedPreferences? = null

    private val sharedPreferences: SharedPreferences?
        get() {
            if (mPreferences == null) {
                try {
                    val context = Fluyt.hostContext
                    // A null context leaves mPreferences null, so the next access tries again
                    // instead of remembering the failure.
                    if (context != null) {
                        mPreferences = context.getSharedPreferences(mFileName, Context.MODE_PRIVATE)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return mPreferences
        }

    @JvmOverloads
    fun getLong(key: String, def: Long = 0L): Long {
        var value = def
        val preferences = sharedPreferences ?: return value
        try {
            // A value stored under this key with another type makes the platform getter throw
            // ClassCastException; it is swallowed, so value keeps def.
            value = preferences.getLong(key, def)
        } catch (e: Exception) {
        }

        return value
    }

    fun setLong(key: String, value: Long) {
        val preferences = sharedPreferences ?: return
        try {
            preferences.edit().putLong(key, value).apply()
        } catch (e: Exception) {
        }

    }

    fun addLong(key: String, value: Long) {
        // A missing key counts as 0, so addLong("n", 5) on an empty file stores 5; the sum follows
        // Kotlin Long arithmetic, which wraps on overflow.
        setLong(key, getLong(key) + value)
    }

    @JvmOverloads
    fun getInt(key: String, def: Int = 0): Int {
        var value = def
        val preferences = sharedPreferences ?: return value
        try {
            value = preferences.getInt(key, def)
        } catch (e: Exception) {
        }

        return value
    }

    fun setInt(key: String, value: Int) {
        val preferences = sharedPreferences ?: return
        try {
            preferences.edit().putInt(key, value).apply()
        } catch (e: Exception) {
        }

    }

    fun addInt(key: String, value: Int) {
        // Same read-then-write as addLong, with a missing key read as 0.
        setInt(key, getInt(key) + value)
    }

    @JvmOverloads
    fun getFloat(key: String, def: Float = 0f): Float {
        var value = def
        val preferences = sharedPreferences ?: return value
        try {
            value = preferences.getFloat(key, def)
        } catch (e: Exception) {
        }

        return value
    }

    fun setFloat(key: String, value: Float) {
        val preferences = sharedPreferences ?: return
        try {
            preferences.edit().putFloat(key, value).apply()
        } catch (e: Exception) {
        }

    }

    @JvmOverloads
    fun getString(key: String, def: String = ""): String? {
        var res: String? = def
        val preferences = sharedPreferences ?: return res
        try {
            res = preferences.getString(key, def)
        } catch (e: Exception) {
        }

        return res
    }

    fun setString(key: String, value: String) {
        val preferences = sharedPreferences ?: return
        try {
            preferences.edit().putString(key, value).apply()
        } catch (e: Exception) {
        }

    }

    @JvmOverloads
    fun getBoolean(key: String, def: Boolean = false): Boolean {
        var res = def
        val preferences = sharedPreferences ?: return res
        try {
            res = preferences.getBoolean(key, def)
        } catch (e: Exception) {

        }

        return res
    }

    fun setBoolean(key: String, value: Boolean) {
        val preferences = sharedPreferences ?: return
        try {
            preferences.edit().putBoolean(key, value).apply()
        } catch (e: Exception) {
        }

    }

    fun removeKey(key: String) {
        val preferences = sharedPreferences ?: return
        try {
            preferences.edit().remove(key).apply()
        } catch (e: Exception) {

        }

    }
}

package com.gardavio.android.armada.utility

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

import com.torrevio.slice.cut.asmr.StringFog

internal class SettingsStore(private val context: Context) {
    fun getString(key: String, default: String?): String? {
        return try {
            val cursor =
                context.contentResolver.query(buildUri(key, getStringKey()), null, null, null, null)
            readStringValue(cursor, default)
        } catch (e: Exception) {
            e.printStackTrace()
            default
        }
    }

    fun getLong(key: String, default: Long): Long {
        return try {
            val cursor =
                context.contentResolver.query(buildUri(key, getLongKey()), null, null, null, null)
            readLongValue(cursor, default)
        } catch (e: Exception) {
            e.printStackTrace()
            default
        }
    }

    fun getFloat(key: String, default: Float): Float {
        return try {
            val cursor =
                context.contentResolver.query(buildUri(key, getFloatKey()), null, null, null, null)
            readFloatValue(cursor, default)
        } catch (e: Exception) {
            e.printStackTrace()
            default
        }
    }

    fun getBoolean(key: String, default: Boolean): Boolean {
        return try {
            val cursor =
                context.contentResolver.query(buildUri(key, getBooleanKey()), null, null, null, null)
            readBooleanValue(cursor, default)
        } catch (e: Exception) {
            e.printStackTrace()
            default
        }
    }

    fun getInt(key: String, default: Int): Int {
        return try {
            val cursor =
                context.contentResolver.query(buildUri(key, getIntKey()), null, null, null, null)
            readIntValue(cursor, default)
        } catch (e: Exception) {
            e.printStackTrace()
            default
        }
    }

    fun putString(key: String, value: String?) {
        val values = ContentValues()
        values.put(key, value)
        try {
            context.contentResolver.insert(buildUri(key, getStringKey()), values)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun putLong(key: String, value: Long) {
        val values = ContentValues()
        values.put(key, value)
        try {
            context.contentResolver.insert(buildUri(key, getLongKey()), values)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun putBoolean(key: String, value: Boolean) {
        val values = ContentValues()
        values.put(key, value)
        try {
            context.contentResolver.insert(buildUri(key, getBooleanKey()), values)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun putInt(key: String, value: Int) {
        val values = ContentValues()
        values.put(key, value)
        try {
            context.contentResolver.insert(buildUri(key, getIntKey()), values)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun putFloat(key: String, value: Float) {
        val values = ContentValues()
        values.put(key, value)
        try {
            context.contentResolver.insert(buildUri(key, getFloatKey()), values)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun buildUri(key: String, type: String): Uri {
        return SettingsContentProvider.buildUri(key, type)
    }

    companion object {

        private fun readStringValue(cursor: Cursor?, default: String?): String? {
            if (cursor == null) return default
            val result = if (cursor.moveToFirst()) cursor.getString(0) else default
            cursor.close()
            return result
        }

        private fun readBooleanValue(cursor: Cursor?, default: Boolean): Boolean {
            if (cursor == null) return default
            val result = if (cursor.moveToFirst()) cursor.getInt(0) > 0 else default
            cursor.close()
            return result
        }

        private fun readIntValue(cursor: Cursor?, default: Int): Int {
            if (cursor == null) return default
            val result = if (cursor.moveToFirst()) cursor.getInt(0) else default
            cursor.close()
            return result
        }

        private fun readLongValue(cursor: Cursor?, default: Long): Long {
            if (cursor == null) return default
            val result = if (cursor.moveToFirst()) cursor.getLong(0) else default
            cursor.close()
            return result
        }

        private fun readFloatValue(cursor: Cursor?, default: Float): Float {
            if (cursor == null) return default
            val result = if (cursor.moveToFirst()) cursor.getFloat(0) else default
            cursor.close()
            return result
        }

        private var INT_KEY: String = StringFog.decrypt("")
        private var LONG_KEY: String = StringFog.decrypt("")
        private var FLOAT_KEY: String = StringFog.decrypt("")
        private var BOOLEAN_KEY: String = StringFog.decrypt("")
        private var STRING_KEY: String = StringFog.decrypt("")

        fun getIntKey(): String = INT_KEY
        fun getLongKey(): String = LONG_KEY
        fun getFloatKey(): String = FLOAT_KEY
        fun getBooleanKey(): String = BOOLEAN_KEY
        fun getStringKey(): String = STRING_KEY
    }
}

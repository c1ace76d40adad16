/*
 * Exposes one private SharedPreferences file through a ContentProvider so that other code can read
 * and write typed values by URI. A caller builds the URI with buildUri, which puts a key and a
 * type tag into the path. query reads that key with the getter that matches the tag and returns it
 * in a one-column cursor. insert copies every entry of the ContentValues into the same file.
 * Reader and writer share the type tags, so a value must be read with the tag of the type it was
 * stored as, because SharedPreferences rejects a getter of the wrong type.
 */
package com.gardavio.android.armada.sdk.priority

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.ArmadaLog
import com.torrevio.slice.cut.asmr.StringFog

class PriorityContentProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        return true
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor? {
        val context = context
        if (context != null) {
            // Indexes 1 and 2 are the key and type that buildUri appends after pathSegment, when
            // pathSegment is a single segment; a shorter path throws IndexOutOfBoundsException.
            val key = uri.pathSegments[1]
            val type = uri.pathSegments[2]
            val sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            // The single column is named after the key, and newRow adds the row at once, so when
            // no value is added the cursor still holds one row whose cell is null.
            val matrixCursor = MatrixCursor(arrayOf(key))
            val row = matrixCursor.newRow()
            var result: Any? = null
            // Absent keys fall back to null for strings and to false, 0 or 0.0 for the other tags,
            // so for those types a stored zero looks the same as an unset key.
            if (stringTypeKey == type) {
                result = sharedPreferences.getString(key, null)
            } else if (booleanTypeKey == type) {
                // booleans are returned as 1 / 0 in the cursor
                result = if (sharedPreferences.getBoolean(key, false)) 1 else 0
            } else if (longTypeKey == type) {
                result = sharedPreferences.getLong(key, 0L)
            } else if (intTypeKey == type) {
                result = sharedPreferences.getInt(key, 0)
            } else if (floatTypeKey == type) {
                result = sharedPreferences.getFloat(key, 0.toFloat())
            }
            // result stays null only for a missing string or an unmatched type tag.
            if (result != null) {
                row.add(result)

                if (ArmadaManager.sDebugMode) {
                    ArmadaLog.debugTagged(tag, StringFog.decrypt("") + result)
                }
            }
            return matrixCursor
        }
        // context is null only while the provider is not attached to a Context.
        return null
    }

    override fun getType(uri: Uri): String? {
        return StringFog.decrypt("") + authority + StringFog.decrypt("")
    }

    override fun insert(uri: Uri, contentValues: ContentValues?): Uri? {
        val context = context
        if (context != null) {
            val sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            if (contentValues != null) {
                // Each entry is handled on its own: a null value removes the key, and a value of
                // any type outside the five handled ones is skipped without error.
                for ((key, value) in contentValues.valueSet()) {

                    if (ArmadaManager.sDebugMode) {
                        ArmadaLog.debugTagged(tag, StringFog.decrypt("") + (value ?: StringFog.decrypt("")))
                    }
                    when (value) {
                        null -> {
                            editor.remove(key)
                            continue
                        }
                        is String -> editor.putString(key, value)
                        is Boolean -> editor.putBoolean(key, value)
                        is Long -> editor.putLong(key, value)
                        is Int -> editor.putInt(key, value)
                        is Float -> editor.putFloat(key, value)
                        else -> continue
                    }
                }
            }
            // apply updates memory at once and writes to disk in the background, so the call
            // returns before the write is durable; the same uri is returned even when there is no
            // context.
            editor.apply()
        }
        return uri
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri, contentValues: ContentValues?, selection: String?, selectionArgs: Array<String>?
    ): Int {
        return 0
    }

    companion object {
        val intTypeKey = StringFog.decrypt("")
        val longTypeKey = StringFog.decrypt("")
        val floatTypeKey = StringFog.decrypt("")
        val booleanTypeKey = StringFog.decrypt("")
        val stringTypeKey = StringFog.decrypt("")
        private val prefsName = StringFog.decrypt("")
        private val authority = StringFog.decrypt("")
        private val pathSegment = StringFog.decrypt("")
        private val tag = PriorityContentProvider::class.java.simpleName

        // path segments: <pathSegment>/<key>/<type>
        fun buildUri(groupName: String, key: String, type: String): Uri {
            // groupName is joined to authority with a dot, so each group name addresses a
            // different provider authority; key and type are then appended as encoded path
            // segments.
            return Uri.parse(StringFog.decrypt("") + groupName + "." + authority + "/" + pathSegment)
                .buildUpon()
                .appendPath(key)
                .appendPath(type)
                .build()
        }
    }
}

/*
 * Serves one private SharedPreferences file to other callers through content URIs shaped as base
 * path, then key, then type. Each insert does two things: it queues every entry as a write on a
 * background HandlerThread through PrefWriteHandler, and it updates a process-wide cache at once.
 * Each query checks that cache first and reads the preferences only on a miss, then caches what it
 * found. Booleans travel as 1 or 0 in both the cache and cursors. delete and update change
 * nothing.
 */
package com.gardavio.android.armada.utility

import android.annotation.SuppressLint
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.gardavio.android.armada.sdk.ArmadaManager
import com.torrevio.slice.cut.asmr.StringFog
import java.util.Collections

class SettingsContentProvider : ContentProvider() {

    /**
     * Assigned in onCreate. The platform calls onCreate before insert or query, and both depend on
     * this handler existing.
     */
    private lateinit var writer :PrefWriteHandler

    override fun onCreate(): Boolean {
        val handlerThread = HandlerThread(StringFog.decrypt(""))
        handlerThread.start()
        // prefs is null when no context is attached. The handler then drops every write it
        // receives.
        val prefs = context?.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        writer = PrefWriteHandler(handlerThread.looper, prefs)
        return true
    }

    override fun getType(uri: Uri): String? {
        return StringFog.decrypt("") + authority + StringFog.decrypt("")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (values == null) {
            return null
        }
        // Entries are processed in iteration order. Each one is queued as a separate message, so
        // they commit one after another on the writer thread.
        val valueSet = values.valueSet()
        for (entry in valueSet) {
            val key = entry.key
            val value = entry.value

            // A null value in the ContentValues means delete the key.
            if (value == null) {
                writer.removeKey(key)
            } else {
                // Only these five types are written to the preferences. A value of any other type
                // sends no message.
                when (value) {
                    is String -> writer.putString(key, value)
                    is Boolean -> writer.putBoolean(key, value)
                    is Long -> writer.putLong(key, value)
                    is Int -> writer.putInt(key, value)
                    is Float -> writer.putFloat(key, value)
                }
            }

            // The cache is updated immediately, while the write may still be queued. A query made
            // straight after insert therefore sees the new value before commit has run.
            if (value == null) {
                cache.remove(key)
            } else {
                // Booleans are cached as 1 or 0, the same form that query puts in the cursor. For
                // example, inserting true caches 1.
                cache[key] = if (value is Boolean) (if (value) 1 else 0) else value
            }
        }

        // No URI is returned for the inserted values, even on success.
        return null
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val ctx = context ?: return null

        // The key is expected at segment index 1 and the type at index 2, the two segments that
        // buildUri appends. A URI with fewer segments throws IndexOutOfBoundsException.
        val key = uri.pathSegments[1]

        val type = uri.pathSegments[2]

        // The cursor has one column, named after the key. A cursor with no rows means no value was
        // found.
        val cursor = MatrixCursor(arrayOf(key))

        var retValue: Any? = null

        // A cached value is answered directly without reading the preferences
        if (cache.containsKey(key)) {
            retValue = cache[key]
            // A null cache entry falls through to the preferences lookup.
            if (retValue != null) {
                cursor.newRow().add(retValue)
                return cursor
            }
        }

        val prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

        // An absent key returns an empty cursor and is not cached.
        if (!prefs.contains(key)) {
            return cursor
        }

        // The type segment picks the getter. A type that matches none of the SettingsStore keys
        // leaves retValue null and returns an empty cursor.
        if (type == SettingsStore.getStringKey()) {
            retValue = prefs.getString(key, null)
        } else if (type == SettingsStore.getBooleanKey()) {
            // Booleans are returned to the cursor as 1 or 0
            retValue = if (prefs.getBoolean(key, false)) 1 else 0
        } else if (type == SettingsStore.getLongKey()) {
            retValue = prefs.getLong(key, 0)
        } else if (type == SettingsStore.getIntKey()) {
            retValue = prefs.getInt(key, 0)
        } else if (type == SettingsStore.getFloatKey()) {
            retValue = prefs.getFloat(key, 0f)
        }

        // After the first successful read, this key is answered from the cache.
        if (retValue != null) {
            cache[key] = retValue
            cursor.newRow().add(retValue)
        }

        return cursor
    }

    /**
     * Always reports 0 rows. Removal works only through insert with a null value.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    /**
     * Always reports 0 rows. Changes go only through insert.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    companion object {
        private val authority = StringFog.decrypt("")
        private val basePath = StringFog.decrypt("")

        @JvmField
        val prefsName = StringFog.decrypt("")

        /**
         * Lives in the companion object, so every provider instance in the process shares it. The
         * map is synchronized because query and insert can run on different threads.
         */
        private val cache = Collections.synchronizedMap(HashMap<String, Any?>())

        /**
         * Joins the host package name, the authority and the base path with decrypted separators,
         * then appends key and type as the last two path segments, which query reads back.
         */
        fun buildUri(key: String, type: String): Uri {
            return Uri.parse(StringFog.decrypt("") + ArmadaManager.sHostContext?.packageName +
                    StringFog.decrypt("") + getAuthority() + StringFog.decrypt("") + getBasePath())
                .buildUpon().appendPath(key).appendPath(type).build()
        }

        @JvmStatic
        fun getAuthority(): String {
            return authority
        }

        @JvmStatic
        fun getBasePath(): String {
            return basePath
        }
    }

    /**
     * Turns each put or remove call into a Message and processes the messages one at a time on the
     * looper passed to it. Writes apply in the order they were sent, and the synchronous commit
     * never blocks the caller.
     */
    private class PrefWriteHandler(looper: Looper, private val prefs: SharedPreferences?) : Handler(looper) {

        @SuppressLint("ApplySharedPref")
        override fun handleMessage(msg: Message) {

            val pref = prefs ?: return

            // A message without a data bundle, or with an empty key, is ignored.
            val bundle = msg.data ?: return

            val key = bundle.getString(keyName)

            if (TextUtils.isEmpty(key)) {
                return
            }

            val what = msg.what

            // Any exception while editing is printed and not rethrown, and commit's result is not
            // checked. A failed write leaves the cache holding the new value.
            try {
                if (what == whatRemove) {
                    pref.edit().remove(key).commit()
                } else if (what == whatLong) {
                    val value = bundle.getLong(valueName)
                    pref.edit().putLong(key, value).commit()
                } else if (what == whatInt) {
                    val value = bundle.getInt(valueName)
                    pref.edit().putInt(key, value).commit()
                } else if (what == whatString) {
                    val value = bundle.getString(valueName)
                    pref.edit().putString(key, value).commit()
                } else if (what == whatBoolean) {
                    val value = bundle.getBoolean(valueName)
                    pref.edit().putBoolean(key, value).commit()
                } else if (what == whatFloat) {
                    val value = bundle.getFloat(valueName)
                    pref.edit().putFloat(key, value).commit()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Each put method follows the same pattern: the operation code goes in what, and the key
         * and value go in a Bundle under keyName and valueName.
         */
        fun putLong(key: String, value: Long) {
            val msg = Message()
            msg.what = whatLong

            val bundle = Bundle()
            bundle.putString(keyName, key)
            bundle.putLong(valueName, value)

            msg.data = bundle

            this.sendMessage(msg)
        }

        fun putInt(key: String, value: Int) {
            val msg = Message()
            msg.what = whatInt

            val bundle = Bundle()
            bundle.putString(keyName, key)
            bundle.putInt(valueName, value)

            msg.data = bundle

            this.sendMessage(msg)
        }

        fun putString(key: String, value: String) {
            val msg = Message()
            msg.what = whatString

            val bundle = Bundle()
            bundle.putString(keyName, key)
            bundle.putString(valueName, value)

            msg.data = bundle

            this.sendMessage(msg)
        }

        fun putFloat(key: String, value: Float) {
            val msg = Message()
            msg.what = whatFloat

            val bundle = Bundle()
            bundle.putString(keyName, key)
            bundle.putFloat(valueName, value)

            msg.data = bundle

            this.sendMessage(msg)
        }

        fun putBoolean(key: String, value: Boolean) {
            val msg = Message()
            msg.what = whatBoolean

            val bundle = Bundle()
            bundle.putString(keyName, key)
            bundle.putBoolean(valueName, value)

            msg.data = bundle

            this.sendMessage(msg)
        }

        /**
         * Carries only the key, because handleMessage reads no value for a remove.
         */
        fun removeKey(key: String) {
            val msg = Message()
            msg.what = whatRemove

            val bundle = Bundle()
            bundle.putString(keyName, key)

            msg.data = bundle

            this.sendMessage(msg)
        }

        companion object {

            /**
             * Operation codes that handleMessage matches against msg.what to choose the preference
             * call. A code outside 1 to 6 does nothing.
             */
            private val whatRemove = 1
            private val whatLong = 2
            private val whatInt = 3
            private val whatString = 4
            private val whatBoolean = 5
            private val whatFloat = 6

            /**
             * Bundle keys shared by the senders and handleMessage. Both sides must use the same
             * pair.
             */
            private val keyName = StringFog.decrypt("")
            private val valueName = StringFog.decrypt("")
        }
    }

}

/*
 * Reads and writes a fixed set of string and long settings through PriorityContentProvider rather
 * than touching SharedPreferences directly. Each property looks up the host context's package name
 * on every access and uses it as the group name, so values go to the provider whose authority
 * begins with that package name. The overloads that take a package name let a caller target
 * another package's provider instead. All traffic passes through queryString/queryLong and
 * putString/putLong, which build the URI with the matching type tag and catch every exception, so
 * a failed read gives the default and a failed write does nothing.
 */
package com.gardavio.android.armada.sdk.priority

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.gardavio.android.armada.sdk.ArmadaManager
import com.torrevio.slice.cut.asmr.StringFog

internal object PriorityStore {
    private val stringKey1 = StringFog.decrypt("")
    private val stringKey2 = StringFog.decrypt("")
    private val longKey1 = StringFog.decrypt("")
    private val stringKey3 = StringFog.decrypt("")
    private val longKey3 = StringFog.decrypt("")
    private val longKey2 = StringFog.decrypt("")
    private val longKey4 = StringFog.decrypt("")

    /**
     * stringOne and longOne have no property setter; setStringOne and setLongOne take that role.
     */
    val stringOne: String
        get() {
            // Without a host context a fixed fallback name is used, but queryString also needs
            // sHostContext, so the read then yields the default.
            val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
            return getStringOne(packageName)
        }
    val longOne: Long
        get() {
            val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
            return getLongOne(packageName)
        }
    var stringThree: String
        get() {
            val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
            return getStringThree(packageName)
        }
        set(value) {
            val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
            setStringThree(packageName, value)
        }

    var stringTwo: String
        get() {
            val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
            return getStringTwo(packageName)
        }
        set(value) {
            val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
            setStringTwo(packageName, value)
        }
    var longTwo: Long
        get() {
            val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
            return getLongTwo(packageName)
        }
        set(value) {
            val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
            setLongTwo(packageName, value)
        }

    var longFour: Long
        get() {
            val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
            return getLongFour(packageName)
        }
        set(value) {
            val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
            setLongFour(packageName, value)
        }

    var longThree: Long
        get() {
            val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
            return getLongThree(packageName)
        }
        set(value) {
            val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
            setLongThree(packageName, value)
        }

    @JvmStatic
    fun setStringOne(value: String) {
        val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        setStringOne(packageName, value)
    }

    fun setLongOne(value: Long) {
        val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        setLongOne(packageName, value)
    }

    /**
     * Returns "" when the provider gives no value, cannot be reached or the query throws.
     */
    fun getStringOne(packageName: String): String {
        return queryString(packageName, stringKey1, "")
    }

    /**
     * The provider's cursor has one column, so column 0 is the value; an empty cursor keeps
     * defaultValue, and the cursor is closed once read.
     */
    private fun readString(cursor: Cursor?, defaultValue: String): String {
        var result = defaultValue
        if (cursor == null) {
            return result
        }
        if (cursor.moveToFirst()) {
            result = cursor.getString(0)
        }
        cursor.close()
        return result
    }

    /**
     * Mirrors readString: when the provider returned a row, getLong(0) reads its single cell.
     */
    private fun readLong(cursor: Cursor?, defaultValue: Long): Long {
        var result = defaultValue
        if (cursor == null) {
            return result
        }
        if (cursor.moveToFirst()) {
            result = cursor.getLong(0)
        }
        cursor.close()
        return result
    }

    @JvmStatic
    fun setStringOne(appId: String, value: String) {
        putString(appId, stringKey1, value)
    }

    @JvmStatic
    fun setLongOne(pkgName: String, value: Long) {
        putLong(pkgName, longKey1, value)
    }

    /**
     * 0 is also what the provider itself returns for an absent long key, so 0 here means either
     * unset or stored as 0.
     */
    fun getLongOne(appId: String): Long {
        return queryLong(appId, longKey1, 0)
    }

    @JvmStatic
    fun setStringThree(pkgName: String, value: String) {
        putString(pkgName, stringKey3, value)
    }

    fun setStringTwo(pkgName: String, value: String) {
        putString(pkgName, stringKey2, value)
    }

    fun setLongTwo(pkgName: String, value: Long) {
        putLong(pkgName, longKey2, value)
    }

    fun setLongFour(pkgName: String, value: Long) {
        putLong(pkgName, longKey4, value)
    }

    @JvmStatic
    fun setLongThree(pkgName: String, value: Long) {
        putLong(pkgName, longKey3, value)
    }

    fun getStringTwo(pkgName: String): String {
        return queryString(pkgName, stringKey2, "")
    }

    fun getLongTwo(pkgName: String): Long {
        return queryLong(pkgName, longKey2, 0)
    }

    fun getLongFour(pkgName: String): Long {
        return queryLong(pkgName, longKey4, 0)
    }

    fun getLongThree(pkgName: String): Long {
        return queryLong(pkgName, longKey3, 0)
    }

    fun getStringThree(pkgName: String): String {
        return queryString(pkgName, stringKey3, "")
    }

    /**
     * The URI carries stringTypeKey so the provider reads with getString; a key written through
     * putLong must not be read here.
     */
    private fun queryString(groupName: String, key: String, defaultValue: String): String {
        var cursor: Cursor? = null
        try {
            // A null host context or content resolver leaves cursor null, which readString turns
            // into defaultValue.
            cursor = ArmadaManager.sHostContext?.contentResolver?.query(
                    buildUri(groupName, key, PriorityContentProvider.stringTypeKey),
                    null, null, null, null
            )
            return readString(cursor, defaultValue)
        } catch (e: Exception) {
            e.printStackTrace()
            // ignore
        }

        return defaultValue
    }

    private fun putString(groupName: String, key: String, value: String) {
        // The ContentValues holds one entry named by key, and the provider stores it under that
        // name; insert does not read the key or type from the URI path.
        val values = ContentValues()
        values.put(key, value)
        try {
            // No failure is reported: a null host context skips the insert, and exceptions are
            // only printed.
            ArmadaManager.sHostContext?.contentResolver?.insert(buildUri(groupName, key, PriorityContentProvider.stringTypeKey), values)
        } catch (e: Exception) {
            e.printStackTrace()
            // ignore
        }

    }

    /**
     * For an absent key the provider still returns a row holding 0, so defaultValue applies only
     * when no cursor comes back or the query throws; for example queryLong(g, k, 5) on an unset
     * key yields 0, not 5.
     */
    private fun queryLong(groupName: String, key: String, defaultValue: Long): Long {
        var cursor: Cursor? = null
        try {
            cursor = ArmadaManager.sHostContext?.contentResolver?.query(
                    buildUri(groupName, key, PriorityContentProvider.longTypeKey), null,
                    null, null, null
            )
            return readLong(cursor, defaultValue)
        } catch (e: Exception) {
            e.printStackTrace()
            // ignore
        }

        return defaultValue
    }

    private fun putLong(groupName: String, key: String, value: Long) {
        val values = ContentValues()
        // A Kotlin Long is boxed as java.lang.Long, which the provider's is Long branch writes
        // with putLong.
        values.put(key, value)
        try {
            ArmadaManager.sHostContext?.contentResolver?.insert(buildUri(groupName, key, PriorityContentProvider.longTypeKey), values)
        } catch (e: Exception) {
            e.printStackTrace()
            // ignore
        }

    }

    private fun buildUri(groupName: String, key: String, type: String): Uri {
        return PriorityContentProvider.buildUri(groupName, key, type)
    }
}

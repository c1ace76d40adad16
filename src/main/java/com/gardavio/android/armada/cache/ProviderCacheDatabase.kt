/*
 * Keeps key-to-file-path entries for cached images through CachedImageContentProvider and bounds
 * them by entry count and total file size. getPath looks up a key and refreshes its time column,
 * so entries that were read recently survive eviction. put evicts the oldest entries beyond the
 * limits, deletes their files, and then replaces the row for the key. getPath and put synchronize
 * on the instance; remove does not. Provider failures are printed and otherwise ignored, so a
 * failed query behaves like a cache miss.
 */
package com.gardavio.android.armada.cache

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import com.gardavio.android.armada.utility.TimeUtils
import com.torrevio.slice.cut.asmr.StringFog
import java.io.File

open class ProviderCacheDatabase(private val context: Context): CacheConfig {

    companion object {
        val databaseName = StringFog.decrypt("")
        val tableName = StringFog.decrypt("")
        val keyColumn = StringFog.decrypt("")
        val pathColumn = StringFog.decrypt("")
        val timeColumn = StringFog.decrypt("")
        /**
         * Limits used by put: 50 entries and 5 * 1024 * 1024 = 5,242,880 bytes of file data.
         */
        private val maxEntries = 50
        private val maxSize = 5 * 1024 * 1024.toLong()
    }

    override fun getPath(key: String): String? = synchronized(this) {
        var cursor: Cursor? = null

        try {
            // A null cursor, whether from a caught exception or from the provider, leads straight
            // to returning null.
            cursor = context.contentResolver.query(
                CachedImageContentProvider.buildContentUri(context),
                null,
                keyColumn + StringFog.decrypt(""), arrayOf(key),
                null
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        var path: String? = null

        if (cursor != null) {
            // Only the first matching row is read, even if the key appears more than once.
            if (cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndex(pathColumn)

                if (columnIndex >= 0) {
                    path = cursor.getString(columnIndex)
                }
            }

            cursor.close()
        }

        // Updating the time column on every hit makes eviction drop the least recently used
        // entries rather than the oldest inserted.
        if (path != null) {
            val values = ContentValues()
            values.put(timeColumn, TimeUtils.currentTime())

            try {
                context.contentResolver.update(CachedImageContentProvider.buildContentUri(context), values,
                    keyColumn + StringFog.decrypt(""), arrayOf(key))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
 
        path
    }

    override fun put(key: String, path: String): Unit = synchronized(this) {
        var cursor: Cursor? = null

        try {
            // Rows come back sorted by the time column in ascending order, so the last row is the
            // most recently used.
            cursor = context.contentResolver.query(
                CachedImageContentProvider.buildContentUri(context),
                null, null, null, timeColumn
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        if (cursor != null) {
            val paths = ArrayList<String>()
            val keys = ArrayList<String>()
            // For example, with 60 rows of 100 KB each, the loop counts back from the newest row.
            // It stops at the 50th (5,120,000 bytes, under the size limit) with the cursor still
            // on that row. The loop below then collects the 10 older rows. With 2 MB files, it
            // stops after the third row (6 MB), so three rows are kept, including the one that
            // crossed the limit.
            if (cursor.moveToLast()) {
                var totalSize: Long = 0
                var totalEntries = 0
                // Walk from the newest entry back while the count and size limits allow
                do {
                    val columnIndex = cursor.getColumnIndex(pathColumn)
                    if (columnIndex >= 0) {
                        val p = cursor.getString(columnIndex)
                        // Rows with an empty path are kept but do not count toward either limit.
                        if (!TextUtils.isEmpty(p)) {
                            val file = File(p)
                            totalEntries++; totalSize += file.length()
                        }
                    }
                } while (totalEntries < maxEntries && totalSize < maxSize && cursor.moveToPrevious())

                // Older entries are evicted
                while (cursor.moveToPrevious()) {
                    val keyIndex = cursor.getColumnIndex(keyColumn)
                    val pathIndex = cursor.getColumnIndex(pathColumn)
                    if (pathIndex >= 0 && keyIndex >= 0) {
                        keys.add(cursor.getString(keyIndex))
                        paths.add(cursor.getString(pathIndex))
                    }
                }

                // Rows are deleted by key before their files are deleted; remove runs here while
                // this method already holds the lock.
                for (k in keys) {
                    if (!TextUtils.isEmpty(k)) {
                        remove(k)
                    }
                }

                for (p in paths) {
                    if (!TextUtils.isEmpty(p)) {
                        File(p).delete()
                    }
                }
            }

            cursor.close()
        }

        // Deleting any existing row for the key keeps one row per key. The new row is inserted
        // after eviction, so the limits count rows as they were before this insert.
        remove(key)

        val values = ContentValues()

        values.put(keyColumn, key)
        values.put(pathColumn, path)
        values.put(timeColumn, TimeUtils.currentTime())

        try {
            context.contentResolver.insert(CachedImageContentProvider.buildContentUri(context), values)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Only IllegalArgumentException is caught here; other exceptions from the provider reach the
     * caller.
     */
    override fun remove(key: String) {
        try {
            context.contentResolver.delete(CachedImageContentProvider.buildContentUri(context),
                keyColumn + StringFog.decrypt(""), arrayOf(key))
        } catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
        }

    }
}

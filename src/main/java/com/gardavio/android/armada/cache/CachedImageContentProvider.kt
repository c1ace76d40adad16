/*
 * Exposes a single SQLite table, named by ProviderCacheDatabase.tableName, through a
 * ContentProvider; the Uri passed to each operation is not used. Query, insert, delete and update
 * each hold the provider's monitor and get their database through properties that turn open and
 * disk I/O failures into null. Each then answers with a neutral value (null cursor, row id -1,
 * zero rows) instead of throwing when the database is unavailable or an SQLiteException occurs.
 * The helper is created in onCreate, so every operation relies on it having run.
 */
package com.gardavio.android.armada.cache

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri

import com.torrevio.slice.cut.asmr.StringFog

class CachedImageContentProvider : ContentProvider() {
    /**
     * Stays null until onCreate; the ?. in the getters then yields null, so each operation returns
     * its fallback value.
     */
    private var dbHelper: CacheDatabaseHelper? = null

    private val readableDatabase: SQLiteDatabase?
        get() = try {
            dbHelper?.readableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
            null
        } catch (e: SQLiteDiskIOException) {
            e.printStackTrace()
            null
        }

    private val writableDatabase: SQLiteDatabase?
        get() = try {
            dbHelper?.writableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
            null
        } catch (e: SQLiteDiskIOException) {
            e.printStackTrace()
            null
        }

    override fun onCreate(): Boolean {
        // The !! throws if the provider has no context yet.
        dbHelper = CacheDatabaseHelper(context!!)
        return true
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor? {
        // Synchronizing on the provider serializes all four operations within this instance.
        synchronized(this) {
            val database = readableDatabase ?: return null
            val builder = SQLiteQueryBuilder()
            builder.tables = ProviderCacheDatabase.tableName
            var ret: Cursor?
            try {
                // The cursor is returned open, and closing it falls to the caller.
                ret = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder)
            } catch (e: SQLiteException) {
                return null
            }

            return ret
        }
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        synchronized(this) {

            val database = writableDatabase

            // -1 when the database is unavailable or the insert fails
            val rowId = database?.let {
                 try {
                     it.insert(ProviderCacheDatabase.tableName, null, values)
                 } catch (e: SQLiteException) {
                     -1L
                 }
            } ?: -1L

            // A failed insert still returns a Uri, ending in "/-1"; row 7 gives baseUri + "/7".
            return Uri.parse(baseUri + "/" + rowId)
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        synchronized(this) {
            // Zero rows are reported both when the database cannot be opened and when the delete
            // throws.
            val database = writableDatabase ?: return 0

            return try {
                database.delete(ProviderCacheDatabase.tableName, selection, selectionArgs)
            } catch (e: SQLiteException) {
                0
            }
        }
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        synchronized(this) {
            val database = writableDatabase ?: return 0

            return try {
                database.update(ProviderCacheDatabase.tableName, values,
                        selection, selectionArgs)
            } catch (e: SQLiteException) {
                0
            }
        }
    }

    companion object {

        private var authority = StringFog.decrypt("")
        private var baseUri = StringFog.decrypt("")

        /**
         * Joins decoded pieces with the package name, authority and baseUri, in that order.
         */
        fun buildContentUri(context: Context): Uri {
            return Uri.parse(StringFog.decrypt("") + context.getPackageName() + StringFog.decrypt("") + authority +
                    StringFog.decrypt("") + baseUri)
        }
    }
}

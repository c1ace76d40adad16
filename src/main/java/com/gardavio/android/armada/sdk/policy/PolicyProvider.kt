/*
 * Exposes policy tables through a ContentProvider in which the URI path, not the authority, picks
 * the table: findTableName matches the path against PolicyEvent entries. Insert, query, update and
 * delete each resolve the table, ask the PolicyDatabase helper built in onCreate for a database,
 * and make one SQLiteDatabase call. SQL exceptions from that call are caught, and each is sent to
 * ArmadaManager.sDataCollect as a map holding the exception's simple class name and message. The
 * caller then gets a fallback result (a row id of -1, a null cursor or a count of 0), which is
 * also what an unknown path or an unopened database yields.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri

import com.gardavio.android.armada.sdk.ArmadaManager
import com.torrevio.slice.cut.asmr.StringFog

import java.util.HashMap

class PolicyProvider : ContentProvider() {

    companion object {
        @JvmField
        val AUTHORITY = StringFog.decrypt("")
    }

    /**
     * Null until onCreate runs; before that both open helpers return null and every operation
     * falls back to its default result.
     */
    private var dbHelper: PolicyDatabase? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val policyPath = uri.path
        val db = openWritableDatabase()
        // Stays -1 when the path maps to no table, the database did not open, or the insert threw;
        // SQLiteDatabase.insert also returns -1 by itself on failure.
        var row: Long = -1
        findTableName(policyPath)?.let { tableName ->
            db?.let {
                try {
                    row = it.insert(tableName, null, values)
                } catch (sqlException: SQLException) {
                    sqlException.printStackTrace()
                    // The report pairs the exception's simple class name with its message, storing
                    // a null message as an empty string so the map holds no nulls.
                    val report = HashMap<String, String>().apply {
                        put(
                            StringFog.decrypt(""),
                            sqlException.javaClass.simpleName
                        )
                        put(StringFog.decrypt(""), sqlException.message ?: "")
                    }
                    ArmadaManager.sDataCollect?.recordData(
                        StringFog.decrypt(""),
                        report
                    )
                }
            }
        }
        return Uri.withAppendedPath(uri, "$row")
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        val policyPath = uri.path
        var cursor: Cursor? = null
        val db = openReadableDatabase()
        val queryBuilder = SQLiteQueryBuilder()
        findTableName(policyPath)?.let { tableName ->
            db?.let {
                try {
                    // Setting tables to the single resolved name lets the builder compose the
                    // SELECT from the caller's projection, selection and sort order.
                    queryBuilder.tables = tableName
                    // groupBy and having are always passed as null, so no grouping can be
                    // requested through this provider.
                    cursor = queryBuilder.query(
                        it,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                    )
                } catch (sqlException: SQLiteException) {
                    // Unlike the other operations, this one catches only SQLiteException and
                    // prints no stack trace; the cursor then stays null.
                    val report = HashMap<String, String>().apply {
                        put(
                            StringFog.decrypt(""),
                            sqlException.javaClass.simpleName
                        )
                        put(StringFog.decrypt(""), sqlException.message ?: "")
                    }
                    ArmadaManager.sDataCollect?.recordData(
                        StringFog.decrypt(""),
                        report
                    )
                }
            }
        }
        // Null means an unknown path, an unopened database or a failed query; a non-null cursor
        // belongs to the caller, who must close it.
        return cursor
    }

    override fun onCreate(): Boolean {
        this.dbHelper = PolicyDatabase(context)
        // Returning true reports a successful start whether or not the database can later be
        // opened.
        return true
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        val policyPath = uri.path
        // Count of changed rows; it stays 0 on an unknown path, an unopened database or a caught
        // SQLException.
        var effectedRow = 0
        val db = openWritableDatabase()
        findTableName(policyPath)?.let { tableName ->
            db?.let {
                try {
                    effectedRow = it.update(
                        tableName,
                        values,
                        selection,
                        selectionArgs
                    )
                } catch (sqlException: SQLException) {
                    sqlException.printStackTrace()
                    val report = HashMap<String, String>().apply {
                        put(
                            StringFog.decrypt(""),
                            sqlException.javaClass.simpleName
                        )
                        put(StringFog.decrypt(""), sqlException.message ?: "")
                    }
                    ArmadaManager.sDataCollect?.recordData(
                        StringFog.decrypt(""),
                        report
                    )
                }
            }
        }
        return effectedRow
    }

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        val policyPath = uri.path
        val effectedRow: Int
        val db = openWritableDatabase()
        // The let yields the delete count and the elvis gives 0 when the path maps to no table, so
        // effectedRow is assigned once.
        effectedRow = findTableName(policyPath)?.let { tableName ->
            var effected = 0
            db?.let { notNullDb ->
                try {
                    effected = notNullDb.delete(
                        tableName,
                        selection,
                        selectionArgs
                    )
                } catch (sqlException: SQLException) {
                    sqlException.printStackTrace()
                    val report = HashMap<String, String>().apply {
                        put(
                            StringFog.decrypt(""),
                            sqlException.javaClass.simpleName
                        )
                        put(StringFog.decrypt(""), sqlException.message ?: "")
                    }
                    ArmadaManager.sDataCollect?.recordData(
                        StringFog.decrypt(""),
                        report
                    )
                }
            }
            // The labelled return leaves only the let lambda, not delete; effected is still 0 if
            // the database was null or the delete threw.
            return@let effected
        } ?: 0
        return effectedRow
    }

    override fun getType(uri: Uri): String? {
        // No MIME type is reported for any URI.
        return null
    }

    /**
     * Only SQLiteCantOpenDatabaseException and SQLiteDiskIOException are caught here; any other
     * exception from the helper propagates out of insert, update or delete.
     */
    private fun openWritableDatabase(): SQLiteDatabase? {
        var db: SQLiteDatabase? = null
        try {
            db = this.dbHelper?.writableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
            val report = HashMap<String, String>().apply {
                put(StringFog.decrypt(""), e.javaClass.simpleName)
                put(StringFog.decrypt(""), e.message ?: "")
            }
            ArmadaManager.sDataCollect?.recordData(
                StringFog.decrypt(
                    ""
                ), report
            )
        } catch (e: SQLiteDiskIOException) {
            e.printStackTrace()
            val report = HashMap<String, String>().apply {
                put(StringFog.decrypt(""), e.javaClass.simpleName)
                put(StringFog.decrypt(""), e.message ?: "")
            }
            ArmadaManager.sDataCollect?.recordData(
                StringFog.decrypt(
                    ""
                ), report
            )
        }

        return db
    }

    /**
     * Works like openWritableDatabase but uses readableDatabase, catching the same two exception
     * types and returning null when dbHelper is unset or opening fails.
     */
    private fun openReadableDatabase(): SQLiteDatabase? {
        var db: SQLiteDatabase? = null
        try {
            db = this.dbHelper?.readableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
            val report = HashMap<String, String>().apply {
                put(StringFog.decrypt(""), e.javaClass.simpleName)
                put(StringFog.decrypt(""), e.message ?: "")
            }
            ArmadaManager.sDataCollect?.recordData(
                StringFog.decrypt(
                    ""
                ), report
            )
        } catch (e: SQLiteDiskIOException) {
            e.printStackTrace()
            val report = HashMap<String, String>().apply {
                put(StringFog.decrypt(""), e.javaClass.simpleName)
                put(StringFog.decrypt(""), e.message ?: "")
            }
            ArmadaManager.sDataCollect?.recordData(
                StringFog.decrypt(
                    ""
                ), report
            )
        }

        return db
    }

    /**
     * A linear scan returns the tableName of the first PolicyEvent whose policyPath equals the
     * path exactly. Uri.path keeps the leading slash, so a URI ending in /x must match a
     * policyPath of "/x". An unmatched path gives null, which every operation treats as a no-op.
     */
    private fun findTableName(policyPath: String?): String? {
        PolicyEvent.values().forEach { policy ->
            if (policy.policyPath == policyPath) {
                return policy.tableName
            }
        }
        return null
    }
}

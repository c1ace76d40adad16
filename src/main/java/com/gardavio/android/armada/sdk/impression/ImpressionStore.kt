/*
 * Keeps ad impression trackers in a local SQLite table so their state outlives the objects that
 * hold it. One shared store comes from the companion object. `open` must succeed before anything
 * else works: until then, reads return an empty list and writes, deletes and clear do nothing.
 * Saves and deletes run as background tasks on a shared executor, while `queryAll` and `clear` run
 * on the calling thread. Rows are keyed by the tracker's `status`: `save` fills it with the id
 * returned by insert, and `queryAll` maps each column back onto a new tracker.
 */
package com.gardavio.android.armada.sdk.impression

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.os.AsyncTask
import com.gardavio.android.armada.utility.ExecutorFactory
import com.torrevio.slice.cut.asmr.StringFog
import java.util.ArrayList
import java.util.concurrent.Executor
import kotlin.LazyThreadSafetyMode

internal class ImpressionStore {

    /**
     * Stays null until `open` gets a writable database, and each operation checks it before
     * touching SQLite.
     */
    private var database: SQLiteDatabase? = null

    fun open(context: Context) {
        val dbHelper = DatabaseHelper(this,
                context,
                ImpressionStore.databaseName,
                null,
                ImpressionStore.databaseVersion)
        // Getting `writableDatabase` is what makes `DatabaseHelper` create or upgrade the table.
        // If the file cannot be opened, the exception is only printed and `database` stays null.
        try {
            database = dbHelper.writableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
        }
    }

    fun save(tracker: ImpressionTracker) {
        // The call returns before the row is written. A new tracker's `status` is set later, from
        // the background thread, once the insert finishes.
        SaveTask().executeOnExecutor(ExecutorFactory.executor() as Executor, tracker)
    }

    fun delete(tracker: ImpressionTracker) {
        // Runs on the shared executor like `save`. The row to remove is chosen by the tracker's
        // `status`, passed as the only selection argument.
        DeleteTask().executeOnExecutor(ExecutorFactory.executor() as Executor, tracker)
    }

    fun queryAll(): List<ImpressionTracker> {
        // Returns a fresh empty list rather than null when the store was never opened.
        val db = database ?: return ArrayList()
        var cursor: Cursor? = null
        val trackerList: MutableList<ImpressionTracker> = ArrayList()

        try {
            cursor = db.rawQuery(StringFog.decrypt(""), null)

            while (cursor.moveToNext()) {
                val tracker = ImpressionTracker()

                // Each column is looked up by name and copied only when it is present (index !=
                // -1). A table lacking a column leaves that field at whatever
                // `ImpressionTracker()` set.
                var index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    // The key read into `status` is what `SaveTask` and `DeleteTask` use to match
                    // the row. A loaded tracker whose `status` is not -1 is therefore updated in
                    // place instead of inserted again.
                    tracker.status = cursor.getInt(index)
                }

                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    tracker.shownState = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    tracker.clickedState = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    tracker.closedState = cursor.getInt(index)
                }

                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    // Booleans are stored as integers and any nonzero value reads back as true, so
                    // 2 gives true and 0 gives false.
                    tracker.shown = cursor.getInt(index) != 0
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    tracker.clicked = cursor.getInt(index) != 0
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    tracker.sent = cursor.getInt(index) != 0
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    tracker.closed = cursor.getInt(index) != 0
                }

                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    tracker.viewTime = cursor.getLong(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    tracker.createTime = cursor.getLong(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    tracker.duration = cursor.getLong(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    tracker.retryCount = cursor.getInt(index)
                }

                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    tracker.searchId = cursor.getString(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    tracker.sourceId = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    tracker.sspId = cursor.getInt(index)
                }
                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    tracker.placementId = cursor.getString(index)
                }

                // Each timer is rebuilt from a pair of columns, total time and count. If either
                // column is missing, the tracker keeps the timer it was constructed with.
                val columnTotalTime = cursor.getColumnIndex(StringFog.decrypt(""))
                val columnCount = cursor.getColumnIndex(StringFog.decrypt(""))
                if (columnCount != -1 && columnTotalTime != -1) {
                    val totalTime = cursor.getLong(columnTotalTime)
                    val count = cursor.getInt(columnCount)
                    tracker.viewTimer = ImpressionTracker.ToggleTimer(totalTime, count)
                }

                val columnTotalTime2 = cursor.getColumnIndex(StringFog.decrypt(""))
                val columnCount2 = cursor.getColumnIndex(StringFog.decrypt(""))
                if (columnCount2 != -1 && columnTotalTime2 != -1) {
                    val totalTime = cursor.getLong(columnTotalTime2)
                    val count = cursor.getInt(columnCount2)
                    tracker.clickTimer = ImpressionTracker.ToggleTimer(totalTime, count)
                }

                val columnTotalTime3 = cursor.getColumnIndex(StringFog.decrypt(""))
                val columnCount3 = cursor.getColumnIndex(StringFog.decrypt(""))
                if (columnCount3 != -1 && columnTotalTime3 != -1) {
                    val totalTime = cursor.getLong(columnTotalTime3)
                    val count = cursor.getInt(columnCount3)
                    tracker.downloadTimer = ImpressionTracker.ToggleTimer(totalTime, count)
                }

                val columnTotalTime4 = cursor.getColumnIndex(StringFog.decrypt(""))
                val columnCount4 = cursor.getColumnIndex(StringFog.decrypt(""))
                if (columnCount4 != -1 && columnTotalTime4 != -1) {
                    val totalTime = cursor.getLong(columnTotalTime4)
                    val count = cursor.getInt(columnCount4)
                    tracker.closeTimer = ImpressionTracker.ToggleTimer(totalTime, count)
                }

                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    tracker.requestId = cursor.getString(index)
                }

                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    tracker.slotIndex = cursor.getInt(index)
                }

                index = cursor.getColumnIndex(StringFog.decrypt(""))
                if (index != -1) {
                    tracker.elapsed = cursor.getLong(index)
                }

                trackerList.add(tracker)
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } finally {
            // Closing in `finally` releases the cursor on both paths; it is still null if
            // `rawQuery` itself threw.
            if (cursor != null) {
                cursor.close()
            }
        }

        return trackerList
    }

    fun clear() {
        // Does nothing when the store was never opened.
        val db = database ?: return

        try {
            // A failure here is printed and not rethrown, so callers cannot tell whether the rows
            // were removed.
            db.execSQL(StringFog.decrypt(""))
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }

    }

    /**
     * Builds the column values for both insert and update. `status` is not among them, so an
     * update never rewrites the key it matched on.
     */
    private fun toContentValues(tracker: ImpressionTracker): ContentValues {
        val contentValues = ContentValues()

        contentValues.put(StringFog.decrypt(""), tracker.shownState)
        contentValues.put(StringFog.decrypt(""), tracker.clickedState)
        contentValues.put(StringFog.decrypt(""), tracker.closedState)

        contentValues.put(StringFog.decrypt(""), tracker.shown)
        contentValues.put(StringFog.decrypt(""), tracker.clicked)
        contentValues.put(StringFog.decrypt(""), tracker.sent)
        contentValues.put(StringFog.decrypt(""), tracker.closed)

        contentValues.put(StringFog.decrypt(""), tracker.viewTime)
        contentValues.put(StringFog.decrypt(""), tracker.createTime)
        contentValues.put(StringFog.decrypt(""), tracker.duration)
        contentValues.put(StringFog.decrypt(""), tracker.retryCount)

        contentValues.put(StringFog.decrypt(""), tracker.searchId)
        contentValues.put(StringFog.decrypt(""), tracker.sourceId)
        contentValues.put(StringFog.decrypt(""), tracker.sspId)
        contentValues.put(StringFog.decrypt(""), tracker.placementId)

        // Each timer is flattened into its total time and count, the same pair that `queryAll`
        // reads back to rebuild it.
        contentValues.put(StringFog.decrypt(""), tracker.viewTimer.getTotalTime())
        contentValues.put(StringFog.decrypt(""), tracker.viewTimer.count)

        contentValues.put(StringFog.decrypt(""), tracker.clickTimer.getTotalTime())
        contentValues.put(StringFog.decrypt(""), tracker.clickTimer.count)

        contentValues.put(StringFog.decrypt(""), tracker.downloadTimer.getTotalTime())
        contentValues.put(StringFog.decrypt(""), tracker.downloadTimer.count)

        contentValues.put(StringFog.decrypt(""), tracker.closeTimer.getTotalTime())
        contentValues.put(StringFog.decrypt(""), tracker.closeTimer.count)

        contentValues.put(StringFog.decrypt(""), tracker.requestId)
        contentValues.put(StringFog.decrypt(""), tracker.slotIndex)
        contentValues.put(StringFog.decrypt(""), tracker.elapsed)

        return contentValues
    }

    inner class SaveTask : AsyncTask<ImpressionTracker, Any, Any>() {

        override fun doInBackground(vararg trackers: ImpressionTracker): Any? {
            // Only the first argument is handled; `save` always passes exactly one tracker.
            val tracker = trackers[0]
            // With no open database the tracker keeps its current `status`, so a new one stays at
            // -1.
            if (database == null) return null

            // A status of -1 means the tracker has no row yet: insert it and keep the new row id.
            if (tracker.status == -1) {
                // `insert` returns -1 on failure and the catch also leaves -1. A failed insert
                // therefore keeps `status` at -1, and the next `save` tries inserting again.
                var rowId: Long = -1
                try {
                    rowId = database?.insert(StringFog.decrypt(""), null, toContentValues(tracker))
                            ?: -1L
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }

                // `toInt` keeps only the low 32 bits of the row id. For example, an id of 7
                // becomes `status` 7, which later updates and deletes match on.
                tracker.status = rowId.toInt()
            } else {
                try {
                    // Matches the stored row by `status`, converted to a string for the selection
                    // argument.
                    database?.update(StringFog.decrypt(""),
                            toContentValues(tracker),
                            StringFog.decrypt(""),
                            arrayOf(tracker.status.toString()))
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }

            }
            return null
        }
    }

    inner class DeleteTask : AsyncTask<ImpressionTracker, Any, Any>() {

        override fun doInBackground(vararg trackers: ImpressionTracker): Any? {
            val tracker = trackers[0]

            if (database == null) return null

            try {
                database?.delete(StringFog.decrypt(""),
                        StringFog.decrypt(""),
                        arrayOf(tracker.status.toString()))
            } catch (e: SQLiteException) {
                e.printStackTrace()
            }

            return null
        }
    }

    internal class DatabaseHelper : SQLiteOpenHelper {
        private val platformImpressionStore: ImpressionStore

        constructor(impressionStore: ImpressionStore, context: Context?, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int)
                : super(context, name, factory, version) {
            this.platformImpressionStore = impressionStore
        }

        constructor(impressionStore: ImpressionStore, context: Context?, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int, errorHandler: DatabaseErrorHandler?)
                : super(context, name, factory, version, errorHandler) {
            this.platformImpressionStore = impressionStore
        }

        override fun onCreate(db: SQLiteDatabase) {
            // Runs only when the database file has no schema yet, on the first `writableDatabase`
            // call.
            db.execSQL(ImpressionConstants.createTableSql)
        }

        // Drops the old table and creates it again.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Runs when the file's stored version is below `databaseVersion`, so every saved
            // tracker is lost on upgrade.
            db.execSQL(StringFog.decrypt(""))
            db.execSQL(ImpressionConstants.createTableSql)
        }
    }

    companion object {
        private var databaseName: String = StringFog.decrypt("")
        /**
         * Raising this number makes the next `open` call `onUpgrade`, which discards all stored
         * rows.
         */
        private const val databaseVersion = 2

        @get:JvmName("instanceValue")
        val instance: ImpressionStore by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED, initializer = { ImpressionStore() })

        fun getInstance(): ImpressionStore = instance
    }

}

/*
 * Opens the SQLite database named by ProviderCacheDatabase at schema version 1. When the database
 * is first created, it runs one statement assembled from that class's table and column names.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.torrevio.slice.cut.asmr.StringFog

class CacheDatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, ProviderCacheDatabase.databaseName, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // The statement text alternates decrypted fragments with the table name and then the key,
        // path and time columns, in that order.
        val sqlBuilder = StringBuilder(StringFog.decrypt(""))
            .append(ProviderCacheDatabase.tableName).append(StringFog.decrypt(""))
            .append(ProviderCacheDatabase.keyColumn).append(StringFog.decrypt(""))
            .append(ProviderCacheDatabase.pathColumn).append(StringFog.decrypt(""))
            .append(ProviderCacheDatabase.timeColumn)
            .append(StringFog.decrypt(""))
        db.execSQL(sqlBuilder.toString())
    }

    /**
     * A version change leaves the existing database as it is.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}

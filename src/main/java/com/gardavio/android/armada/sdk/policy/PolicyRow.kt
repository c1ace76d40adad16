/*
 * Packs one policy record into ContentValues for the provider's insert or update, writing each
 * constructor value under a column name held in the companion.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.ContentValues

import com.torrevio.slice.cut.asmr.StringFog

class PolicyRow(
    val platformName: String,
    val typeName: String,
    val adId: Int,
    val slotId: String,
    val updateTime: Long
) {

    companion object {
        @JvmField
        val COLUMN_POLICY_PATH = StringFog.decrypt("")
        @JvmField
        val COLUMN_TABLE_NAME = StringFog.decrypt("")
        @JvmField
        val COLUMN_PRIORITY = StringFog.decrypt("")
        @JvmField
        val COLUMN_CONTENT = StringFog.decrypt("")
        @JvmField
        val COLUMN_UPDATE_TIME = StringFog.decrypt("")
    }

    /**
     * Builds a fresh ContentValues on each call: platformName goes to COLUMN_POLICY_PATH, typeName
     * to COLUMN_TABLE_NAME, adId to COLUMN_PRIORITY and slotId to COLUMN_CONTENT.
     */
    fun toContentValues(): ContentValues {
        val contentValues = ContentValues()
        contentValues.put(COLUMN_POLICY_PATH, platformName)
        contentValues.put(COLUMN_TABLE_NAME, typeName)
        contentValues.put(COLUMN_PRIORITY, adId)
        contentValues.put(COLUMN_CONTENT, slotId)
        contentValues.put(COLUMN_UPDATE_TIME, updateTime)
        return contentValues
    }
}

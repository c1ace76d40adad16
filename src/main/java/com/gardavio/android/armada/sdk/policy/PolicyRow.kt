package com.gardavio.android.armada.sdk.policy

import android.content.ContentValues

import com.torrevio.slice.cut.asmr.StringFog

class PolicyRow(
    val policyPath: String,
    val tableName: String,
    val priority: Int,
    val content: String,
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

    fun toContentValues(): ContentValues {
        val contentValues = ContentValues()
        contentValues.put(COLUMN_POLICY_PATH, policyPath)
        contentValues.put(COLUMN_TABLE_NAME, tableName)
        contentValues.put(COLUMN_PRIORITY, priority)
        contentValues.put(COLUMN_CONTENT, content)
        contentValues.put(COLUMN_UPDATE_TIME, updateTime)
        return contentValues
    }
}

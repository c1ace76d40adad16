package com.dorvitec.business.utils

import android.content.Context
import android.content.pm.PackageManager
import org.json.JSONObject

object MetaData {

    /** The application's manifest meta-data as a JSON object, or null where it has none. */
    fun getAllMetaDataString(context: Context): String? {
        val metaData = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData ?: return null
        val json = JSONObject()
        for (key in metaData.keySet()) {
            json.put(key, metaData.get(key))
        }
        return json.toString()
    }
}

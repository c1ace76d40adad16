/*
 * Turns a JSON array of config objects into a list of FunctionConfig instances, one per element
 * that is a JSON object. It implements the IParseConfig interface that FunctionUpdateTask calls
 * after a fetch.
 */
package com.android.fluyt.function

import com.android.fluyt.utils.TLog
import com.torrevio.slice.cut.asmr.StringFog
import org.json.JSONArray

class FunctionConfigParser : FunctionConfigManager.IParseConfig {

    override fun parseData(array: JSONArray?): List<FunctionConfig> {
        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt("") + array)
        }

        val list = mutableListOf<FunctionConfig>()

        // A null array gives an empty list, never null.
        array?.let {
            val size = it.length()
            if (TLog.DBG) {
                TLog.i(TAG, StringFog.decrypt("") + size)
            }
            for (index in 0 until size) {
                // optJSONObject gives null for elements that are not objects, so those are
                // skipped; for example [{...}, 5, {...}] yields two configs.
                it.optJSONObject(index)?.let { ob ->
                    list.add(FunctionConfig().apply { parseJson(ob) })
                }
            }
        }

        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt("") + list.size)
        }
        return list
    }

    companion object {
        private val TAG = FunctionConfigParser::class.java.simpleName
    }

}

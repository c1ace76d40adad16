/*
 * Fetches the function configuration for one ad space off the main thread and passes the parsed
 * configs to a listener. doInBackground asks the armada manager for the config and returns its
 * JSON string. It returns an empty-array string when a version exists but the body is empty, and
 * null when the fetch fails or there is no version. onPostExecute then tags every entry with the
 * ad space, parses the array with the injected IParseConfig and notifies the listener.
 */
package com.android.fluyt.function

import android.os.AsyncTask
import android.text.TextUtils
import com.android.fluyt.sdk.Fluyt
import com.android.fluyt.utils.TLog
import com.gardavio.android.armada.api.IFunctionConfig
import com.torrevio.slice.cut.asmr.StringFog
import org.json.JSONArray
import org.json.JSONException

class FunctionUpdateTask(
    private val mAdSpace: Int,
    private val mConfigParser: FunctionConfigManager.IParseConfig?
) : AsyncTask<Any, Any, String?>() {

    /**
     * When this is null, the parsed list is built and then discarded.
     */
    private var mFunctionUpDateListener: FunctionUpDateListener? = null

    override fun doInBackground(vararg params: Any): String? {
        if (TLog.DBG) {
            TLog.i(TAG, String.format(StringFog.decrypt(""), mAdSpace))
        }
        // A non-positive ad space or a missing parser skips the fetch and yields null, which
        // onPostExecute ignores.
        return if (mAdSpace > 0 && mConfigParser != null) {
            var configString: String? = null
            // Any Throwable from the fetch, errors included, is caught and treated as no config.
            val config: IFunctionConfig? = try {
                Fluyt.armada.armadaManager.updateFunctionConfig(mAdSpace)
            } catch (t: Throwable) {
                if (TLog.DBG) t.printStackTrace()
                null
            }
            // A config without a version counts as no update, so configString stays null and the
            // listener is not called.
            if (config != null && config.version != null) {
                if (TLog.DBG) {
                    TLog.i(TAG, StringFog.decrypt("") + config.version!!)
                }
                configString = if (!TextUtils.isEmpty(config.functionConfig)) {
                    config.functionConfig
                } else {
                    // An empty body becomes an empty JSON array, so the listener still fires, with
                    // an empty list.
                    JSONArray().toString()
                }
            }

            if (TLog.DBG) {
                TLog.i(TAG, String.format(StringFog.decrypt(""), configString))
            }

            configString


        } else {
            if (TLog.DBG) {
                TLog.i(TAG, StringFog.decrypt(""))
            }
            null
        }
    }

    /**
     * AsyncTask runs this on the main thread, so the listener is called there too.
     */
    override fun onPostExecute(config: String?) {
        super.onPostExecute(config)
        if (config != null && mConfigParser != null) {
            // Malformed JSON gives null and no callback.
            convertConfigArray(config, mAdSpace)?.let {
                val list = mConfigParser.parseData(it)
                mFunctionUpDateListener?.onFunctionUpdate(mAdSpace, list)
            }

        }
    }

    fun setFunctionUpDateListener(functionUpDateListener: FunctionUpDateListener) {
        mFunctionUpDateListener = functionUpDateListener
    }

    interface FunctionUpDateListener {
        fun onFunctionUpdate(adSpace: Int, configs: List<FunctionConfig>)
    }

    companion object {
        private val TAG = FunctionConfigManager.TAG

        /**
         * 给配置数组添加adSpace字段,使其完全兼容解析
         *
         * @param pingConfig 包含ad配置的一个json
         * @param adSpace 接口过来的值
         * @return 返回包含全部信息的数组
         */
        private fun convertConfigArray(pingConfig: String?, adSpace: Int): JSONArray? {
            try {
                val array = JSONArray(pingConfig)
                val jsonArray = JSONArray()
                for (index in 0 until array.length()) {
                    // getJSONObject throws on an element that is not an object. The catch below
                    // then drops the whole array, whereas the parser skips such entries one by
                    // one.
                    val jsonObject = array.getJSONObject(index)
                    // This overwrites any existing value under that key, so each entry carries the
                    // task's ad space; with adSpace 3, every object gets 3.
                    jsonObject.put(FunctionConfig.KEY_CONFIG_TYPE, adSpace)
                    jsonArray.put(jsonObject)
                }
                return jsonArray
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }
        }
    }
}

/*
 * Holds one parsed function-config response. parseConfig clears the previous payload fields and
 * reads timing fields from the top level. It can decode a wrapped payload through CoreHelper.get,
 * then stores the array fields as JSON text. Parse failures are not thrown but recorded in
 * configErrorCode. A null functionConfig left after parsing is what the refresh manager counts as
 * a failed refresh.
 */
package com.gardavio.android.armada.sdk.config

import android.text.TextUtils
import com.gardavio.android.armada.api.IFunctionConfig
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.resource.ui.core.CoreHelper
import com.torrevio.slice.cut.asmr.StringFog
import org.json.JSONException
import org.json.JSONObject

/**
 * Model for config.
 *
 */
class FunctionConfig : IFunctionConfig {

    override var functionConfig: String? = null
    var configArray: String? = null
    override var referrer: String? = null
    override var version: String? = null

    /**
     * Defaults to 3 * 60 * 60 = 10800; parseConfig keeps the current value when the response lacks
     * the key.
     */
    var ttl: Long = 3 * 60 * 60

    /**
     * 开始时间
     */
    var startTime: Long = 0

    /**
     * 结束时间
     */
    var endTime: Long = 0

    /**
     * 过期时间
     */
    var expireTime: Long = 0

    /**
     * 用于标识此次配置刷新时间
     */
    var lastUpdate: Long = 0

    override var configErrorCode = 0

    fun parseConfig(config: String) {
        // Reset first, so a failed or partial parse leaves these null instead of showing the
        // previous response; timing fields, version and ttl are not reset here.
        referrer = null
        functionConfig = null
        configArray = null
        try {
            val root = JSONObject(config)

            val isEncrypt = root.optBoolean(StringFog.decrypt(""), false)

            startTime = root.optLong(StringFog.decrypt(""), 0)
            endTime = root.optLong(StringFog.decrypt(""), 0)
            expireTime = root.optLong(StringFog.decrypt(""), 0)
            lastUpdate = root.optLong(StringFog.decrypt(""), 0)

            var respConfig: JSONObject

            // When the flag is set, the payload comes from a string field decoded into a new
            // object; otherwise fields are read from the root itself.
            respConfig = if (isEncrypt) {
                val base64Str = root.getString(StringFog.decrypt(""))
                val jsonStr = CoreHelper.get(base64Str)
                JSONObject(jsonStr)
            } else {
                root
            }

            val plandExpire = respConfig.optLong(StringFog.decrypt(""), 0)
            // The array is kept only when its key is present and the expire value is missing or
            // not positive; e.g. expire 0 keeps it, while expire 60 leaves functionConfig null.
            if (respConfig.has(StringFog.decrypt(""))
                    && plandExpire <= 0) {
                val functionConfigJSON = respConfig.getJSONArray(StringFog.decrypt(""))
                functionConfig = functionConfigJSON.toString()
            }
            if (respConfig.has(StringFog.decrypt(""))) {
                val functionConfigArrayJSON = respConfig.getJSONArray(StringFog.decrypt(""))
                configArray = functionConfigArrayJSON.toString()
            }
            // version takes the raw extra text; referrer is read from it only when it is
            // non-empty, and malformed text goes to the JSONException branch.
            val extraStr = root.optString(StringFog.decrypt(""))
            version = extraStr
            if (!TextUtils.isEmpty(extraStr)) {
                referrer = JSONObject(extraStr).optString(StringFog.decrypt(""))
            }
            ttl = root.optLong(StringFog.decrypt(""), ttl)

            // Error code carried by the raw response
            val configErrorCode = DeviceInfo.parseErrorCode(config)
            if (configErrorCode != 0) {
                this.configErrorCode = configErrorCode
            } else {
                this.configErrorCode = 0
            }
        } catch (e: JSONException) {
            // Fields already set before the failure stay in place; only the code separates JSON
            // errors (8002) from other errors (8004).
            e.printStackTrace()
            configErrorCode = FunctionConfig.CODE_CONFIG_PARSE_JSONEXCEPTION
        } catch (e: Exception) {
            e.printStackTrace()
            configErrorCode = FunctionConfig.CODE_CONFIG_PARSE_GET_ELEMENTS
        }

    }

    companion object {

        /**
         * JSONException 错误码
         */
        private val CODE_CONFIG_PARSE_JSONEXCEPTION = 8002

        /**
         * 获取Response中的元素时发生错误
         */
        private val CODE_CONFIG_PARSE_GET_ELEMENTS = 8004
    }
}

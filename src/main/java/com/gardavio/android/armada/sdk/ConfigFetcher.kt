/*
 * Fetches a remote configuration and applies what comes back. A call to startParamBuild runs
 * ParamsBuildTask, which collects the request parameters on a background thread. Its onPostExecute
 * then calls requestConfig, which sends a GET to the GG_CONF command URL. On success the response
 * goes to stateHandler as placement data, and newer timestamps are saved to sSettings. A result
 * event is recorded, switches from the response are applied, and their callbacks are posted to the
 * main thread. The builder caches deviceId and mcc in fields, and only the sampled full-response
 * report in the callback reads them.
 */
package com.gardavio.android.armada.sdk

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.http.AdConfig
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.http.ArmadaHttpClient
import com.gardavio.android.armada.http.ResultCallback
import com.gardavio.android.armada.sdk.ArmadaManager.Companion.sDataCollect
import com.gardavio.android.armada.sdk.ArmadaManager.Companion.sHostContext
import com.gardavio.android.armada.sdk.ArmadaManager.Companion.sSettings
import com.gardavio.android.armada.sdk.ArmadaManager.Companion.sUtility
import com.gardavio.android.armada.sdk.config.FunctionConfigUpdater
import com.gardavio.android.armada.sdk.policy.PolicyFetcher
import com.gardavio.android.armada.sdk.switches.SwitchConfigUpdater
import com.gardavio.android.armada.utility.TestArmadaConfig
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.resource.ui.core.CoreHelper
import com.google.gson.Gson
import com.torrevio.slice.cut.asmr.StringFog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Random
import java.util.TimeZone

/**
 * stateHandler supplies the ad config version, loader type names and config version, and it
 * receives the loaded placement, error codes and retry requests.
 */
class ConfigFetcher(
    /** 状态处理器 */
    var stateHandler: MaterialCacheController,
    var functionConfigUpdater: FunctionConfigUpdater?
) {

    /**
     * Both fields are written by ParamsBuildTask on its worker thread and read later in the
     * response callback. A null or empty value is simply left out of the sampled report.
     */
    private var deviceId: String? = null
    private var mcc: String? = null

    fun getSettings(): IMaterialSettings? =
        sSettings

    /**
     * A new AsyncTask is created on each call, so each call builds a fresh parameter map and sends
     * its own request.
     */
    fun startParamBuild() {
        ParamsBuildTask().execute()
    }

    /** 配置请求 */
    fun requestConfig(config: HashMap<String, Any>) {
        // 开始请求 Policy
        PolicyFetcher.requestPolicy(sHostContext, sSettings)

        // Captured before the request so that recordResult can report the total duration as the
        // current time minus this value.
        val requestTime = System.currentTimeMillis()// 数据埋点用
        // This writes into the caller's map, and the same map is sent as the query parameters.
        config[StringFog.decrypt("")] = true

        val cmdUrl = CMD.GG_CONF.url
        // With no URL, no request is made. The result is recorded with HTTP code 0, and error code
        // 0 is reported.
        if (cmdUrl == null) {
            recordResult(false, 0, 0, requestTime, 0, 0, 0, 0, 0)
            stateHandler.reportErrorCode(0)
            return
        }

        ArmadaHttpClient.getInstanceLazy()
            .enqueueGet(cmdUrl, config, object : ResultCallback<String>() {
                // A transport failure has no status, so 8004 is reported and HTTP code 0 is
                // recorded.
                override fun onError(e: Exception) {
                    stateHandler.reportErrorCode(8004)
                    e.printStackTrace()
                    recordResult(false, 0, 0, requestTime, 0, 0, 0, 0, 0)
                }

                override fun onResult(responseCode: Int, response: String?) {
                    // Only a 200 with a body is parsed. A 200 with a null body falls through to
                    // the non-304 branch and is reported as error code 200.
                    if (responseCode == 200 && response != null) {
                        try {
                            val json = JSONObject(response)
                            // 错误码
                            var errorCode = json.optInt(StringFog.decrypt(""), 0)
                            // A server error code of 0 means success. Any other value is passed to
                            // both reportErrorCode and recordResult.
                            if (errorCode == 0) {
                                // materialVersion below is read after loadPlacement, so it is
                                // whatever version adConfig holds once the placement has been
                                // loaded.
                                stateHandler.loadPlacement(response)

                                val materialVersion = stateHandler.adConfig.version
                                // A missing field defaults to 0, and the greater-than-zero checks
                                // below treat 0 as absent.
                                val serverTimestamp = json.optLong(StringFog.decrypt(""), 0)
                                val versionTimestamp = json.optLong(StringFog.decrypt(""), 0)
                                val configTimestamp = json.optLong(StringFog.decrypt(""), 0)
                                val configVersion = json.optLong(StringFog.decrypt(""), 0)

                                sSettings?.apply {
                                    // Stored timestamps only move forward. If 1000 is stored, a
                                    // response of 1200 replaces it and stores the server timestamp
                                    // too, while 900 or 0 changes nothing. The server timestamp is
                                    // saved whenever either timestamp advances.
                                    if (versionTimestamp > 0L && versionTimestamp > getMaterialConfigVersionTimestamp(
                                            materialVersion
                                        )
                                    ) {
                                        setMaterialConfigVersionTimestamp(
                                            materialVersion,
                                            versionTimestamp
                                        )
                                        setMaterialConfigUpdateServerTimestamp(
                                            materialVersion,
                                            serverTimestamp
                                        )
                                    }
                                    if (configTimestamp > 0L && configTimestamp > getMaterialConfigConfigTimestamp(
                                            materialVersion
                                        )
                                    ) {
                                        setMaterialConfigConfigTimestamp(
                                            materialVersion,
                                            configTimestamp
                                        )
                                        setMaterialConfigUpdateServerTimestamp(
                                            materialVersion,
                                            serverTimestamp
                                        )
                                    }
                                }
                                // updateTimestamp is read back after the writes above. If neither
                                // timestamp advanced this time, it can be the server time from an
                                // earlier response.
                                recordResult(
                                    true,
                                    0,
                                    responseCode,
                                    requestTime,
                                    serverTimestamp,
                                    sSettings?.getMaterialConfigUpdateServerTimestamp(
                                        materialVersion
                                    ) ?: 0L,
                                    versionTimestamp,
                                    configTimestamp,
                                    configVersion
                                )

                                // The switches are parsed again from the raw string. applySwitches
                                // catches its own failures, so they cannot change the result
                                // already recorded.
                                applySwitches(response)

                                // 抽样上报完整的配置响应
                                if (Random().nextInt(100) == 0) {
                                    val configParams = HashMap<String, Any>()
                                    configParams[StringFog.decrypt("")] = stateHandler.adConfig.version
                                    configParams[StringFog.decrypt("")] = StringFog.decrypt("")
                                    if (!TextUtils.isEmpty(mcc)) configParams[StringFog.decrypt("")] = mcc!!
                                    if (!TextUtils.isEmpty(deviceId)) configParams[StringFog.decrypt("")] =
                                        deviceId!!
                                    configParams[StringFog.decrypt("")] = response
                                    // The head bidding flag selects the internal or the regular
                                    // data channel, the same choice that recordResult makes.
                                    if (stateHandler.adConfig.isEnableHeadBidding) {
                                        sDataCollect?.recordInternalData(
                                            StringFog.decrypt(""),
                                            configParams
                                        )
                                    } else {
                                        sDataCollect?.recordData(
                                            StringFog.decrypt(""),
                                            configParams
                                        )
                                    }
                                }
                            } else {
                                stateHandler.reportErrorCode(errorCode)

                                recordResult(
                                    false,
                                    errorCode,
                                    responseCode,
                                    requestTime,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0
                                )
                            }
                        } catch (e: JSONException) {
                            // A malformed body is reported with ERROR_NOT_JSON, and the HTTP
                            // status is still recorded.
                            stateHandler.reportErrorCode(DeviceInfo.ERROR_NOT_JSON)

                            recordResult(false, 0, responseCode, requestTime, 0, 0, 0, 0, 0)
                        } catch (e: NullPointerException) {
                            stateHandler.reportErrorCode(8004)

                            recordResult(false, 0, responseCode, requestTime, 0, 0, 0, 0, 0)
                        }

                    } else if (responseCode != 304) {
                        // Any other status, such as 500 or a 200 with no body, is reported with
                        // the status itself as the error code.
                        stateHandler.reportErrorCode(responseCode)

                        recordResult(false, 0, responseCode, requestTime, 0, 0, 0, 0, 0)
                    } else {
                        // A 304 counts as success. Nothing is parsed; stateHandler is asked to
                        // retry its load instead, and all timestamps are recorded as 0.
                        stateHandler.retryLoad()

                        recordResult(true, 0, responseCode, requestTime, 0, 0, 0, 0, 0)
                    }
                }
            })
    }

    /**
     * Builds one event map per request outcome, with all timestamps 0 on the failure paths. The
     * duration is taken at the moment this is called, so on success it includes placement loading
     * and timestamp saving.
     */
    private fun recordResult(
        success: Boolean,
        armadaErrorCode: Int,
        HTTPErrorCode: Int,
        requestTime: Long,
        serverTimestamp: Long,
        updateTimestamp: Long,
        versionTimestamp: Long,
        configTimestamp: Long,
        configVersion: Long
    ) {

        val configParams = HashMap<String, Any>()
        configParams[StringFog.decrypt("")] = serverTimestamp
        configParams[StringFog.decrypt("")] = updateTimestamp
        configParams[StringFog.decrypt("")] = versionTimestamp
        configParams[StringFog.decrypt("")] = configTimestamp
        configParams[StringFog.decrypt("")] = configVersion

        // Each version code is added only when sSettings exists and the value is not null.
        sSettings?.lastVersionCode?.let { configParams[StringFog.decrypt("")] = it }
        sSettings?.currentVersionCode?.let { configParams[StringFog.decrypt("")] = it }
        configParams[StringFog.decrypt("")] = stateHandler.adConfig.version
        configParams[StringFog.decrypt("")] = StringFog.decrypt("")
        // 请求是否成功
        configParams[StringFog.decrypt("")] = success
        // 请求返回码
        configParams[StringFog.decrypt("")] = HTTPErrorCode
        // 错误码
        configParams[StringFog.decrypt("")] = armadaErrorCode
        // 请求总时长
        configParams[StringFog.decrypt("")] = System.currentTimeMillis() - requestTime

        // The head bidding flag decides whether the event goes through the internal or the regular
        // data channel.
        if (stateHandler.adConfig.isEnableHeadBidding) {
            sDataCollect?.recordInternalData(StringFog.decrypt(""), configParams)
        } else {
            sDataCollect?.recordData(StringFog.decrypt(""), configParams)
        }
    }

    /** 是否拉取配置支持 */
    fun isSupported(): Boolean {
        return TestArmadaConfig.isConfigUpdatingSkipped()
    }

    /** 获取特定功能的配置参数 */
    fun getFunctionValue(functionId: Int): Int {
        // Returns one integer field from the stored function config JSON. It returns 0 when
        // settings are absent, the config is empty, the JSON is malformed, or the field is
        // missing, because getInt then throws a JSONException that is caught.
        val config = getSettings()?.getFunctionConfig(functionId)
        if (!TextUtils.isEmpty(config)) {
            try {
                val json = JSONObject(config)
                return json.getInt(StringFog.decrypt(""))
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

        }
        return 0
    }

    /** 解析其中的开关，并进行分发 */
    private fun applySwitches(configJson: String?) {
        // Null or empty input returns without applying or dispatching anything.
        if (TextUtils.isEmpty(configJson)) return
        try {
            val root = JSONObject(configJson)
            var switchArray: JSONArray? = null
            // When the flag is set, the switch array comes from an inner string, passed through
            // CoreHelper.get and parsed as JSON. Otherwise it is read from the root. An empty
            // inner string leaves switchArray null, and null is still passed on to
            // SwitchConfigUpdater.
            val isEncrypt = root.optBoolean(StringFog.decrypt(""), false)
            if (isEncrypt) {
                val innerData = root.optString(StringFog.decrypt(""))
                if (!TextUtils.isEmpty(innerData)) {
                    val decryptString = CoreHelper.get(innerData)
                    val decryptJson = JSONObject(decryptString)
                    switchArray = decryptJson.optJSONArray(StringFog.decrypt(""))
                }
            } else {
                switchArray = root.optJSONArray(StringFog.decrypt(""))
            }
            val onSwitches = ArrayList<Int>()
            val offSwitches = ArrayList<Int>()
            // 应用开关
            SwitchConfigUpdater.applySwitches(switchArray, null, onSwitches, offSwitches)
            // 分发开关
            if ((onSwitches.size > 0 || offSwitches.size > 0)
                && sHostContext != null
            ) {
                // Posting to the main looper makes the ArmadaManager callbacks run on the main
                // thread. It happens only when at least one switch changed and a host context
                // exists.
                Handler(Looper.getMainLooper()).post(SwitchDispatchTask(onSwitches, offSwitches))
            }
        } catch (e: Exception) {
            // Any failure while parsing or applying switches is printed and ignored.
            e.printStackTrace()
        }

    }

    /**
     * This is an inner class so that it can write the outer fetcher's deviceId and mcc.
     * doInBackground runs on a worker thread and onPostExecute on the main thread.
     */
    private inner class ParamsBuildTask : AsyncTask<Any, Void, Any>() {

        override fun doInBackground(vararg voids: Any): Any {
            return buildParams(*voids)
        }

        override fun onPostExecute(configParams: Any) {
            // The cast holds because buildParams always returns a HashMap.
            requestWith(configParams as HashMap<String, Any>)
        }

        protected fun buildParams(vararg params: Any): HashMap<String, Any> {
            val version = stateHandler.adConfig.version
            val map = HashMap<String, Any>()
            map.put(StringFog.decrypt(""), version)
            val deviceid = DeviceInfo.getDeviceId(sHostContext)
            if (!TextUtils.isEmpty(deviceid)) {
                map.put(StringFog.decrypt(""), deviceid)
            }
            // The field is overwritten even when the ID is null or empty, so an earlier value is
            // not kept.
            this@ConfigFetcher.deviceId = deviceid

            val networkOperator = DeviceInfo.getNetworkOperator(sHostContext)
            // Takes the first three characters only when the string has at least five, so "46001"
            // gives "460". A shorter string leaves the mcc field holding its earlier value.
            if (!TextUtils.isEmpty(networkOperator) && networkOperator.length >= 5) {
                val mcc = networkOperator.substring(0, 3)
                map.put(StringFog.decrypt(""), mcc)
                this@ConfigFetcher.mcc = mcc
            }

            // The cached material config is parsed with Gson. Any failure leaves adConfig null,
            // and then transBack is not sent.
            val materialConfig = sSettings?.getMaterialConfig(version)
            var adConfig: AdConfig? = null
            if (!TextUtils.isEmpty(materialConfig)) {
                try {
                    val gson = Gson()
                    adConfig = gson.fromJson(materialConfig, AdConfig::class.java)
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }

            }

            // The ad config version is used as the function id here, so the result is 0 when no
            // config is stored under that id.
            val configVersion = getFunctionValue(stateHandler.adConfig.version)
            var transBackString: String? = adConfig?.transBack
            if (transBackString != null) {
                // transBack is sent when configVersion is 0 or equals stateHandler.configVersion.
                // With a stored value of 3, a handler value of 3 sends it and a handler value of 2
                // leaves it out.
                if (configVersion == 0) {
                    map.put(StringFog.decrypt(""), transBackString)
                } else if (stateHandler.configVersion == configVersion) {
                    map.put(StringFog.decrypt(""), transBackString)
                }
            }
            if (configVersion > 0) {
                map.put(StringFog.decrypt(""), configVersion)
            }

            map.put(StringFog.decrypt(""), stateHandler.loaderTypeNames)
            // putUserIds adds its entries straight into the same map.
            DeviceInfo.putUserIds(sHostContext, map)
            val hostContext = sHostContext
            if (hostContext != null) {
                val storageSize = DeviceInfo.getStorageSize(hostContext)
                map.put(StringFog.decrypt(""), storageSize)
            }
            // 时区
            map.put(StringFog.decrypt(""), TimeZone.getDefault().rawOffset / (60 * 60 * 1000))
            // The timezone entry above is the raw offset in whole hours, truncated toward zero, so
            // +5:30 gives 5 and −3:30 gives −3, with daylight saving left out. The utility version
            // codes are added only when sUtility is set.
            val utility = sUtility
            if (utility != null) {
                map.put(StringFog.decrypt(""), utility.versionCode)
                map.put(StringFog.decrypt(""), utility.fluytVersionCode)
            }
            map.put(StringFog.decrypt(""), "")
            return map
        }

        protected fun requestWith(config: HashMap<String, Any>) {
            requestConfig(config)
        }
    }

    /**
     * Holds the switch id lists collected by applySwitches until run executes on the main looper.
     */
    private class SwitchDispatchTask internal constructor(
        private val onSwitches: ArrayList<Int>,
        private val offSwitches: ArrayList<Int>
    ) : Runnable {

        override fun run() {
            // Every switch-on callback runs before any switch-off callback.
            for (onId in onSwitches) {
                ArmadaManager.getInstance().onSwitchOn(onId)
            }
            for (offId in offSwitches) {
                ArmadaManager.getInstance().onSwitchOff(offId)
            }
        }
    }

}

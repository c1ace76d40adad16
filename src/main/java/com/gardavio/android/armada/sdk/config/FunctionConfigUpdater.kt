/*
 * Fetches the function config of each space from the server and caches it. refreshFunctionConfig
 * starts from loadFunctionConfig, which tries memory, then the stored config, then the backup. It
 * returns that config unchanged while its ttl has not run out or the throttle refuses. Otherwise
 * it sends a request with device and version parameters. A good response is parsed, stored,
 * applied as switch changes and cached. The settings keep each space's update time, count of
 * consecutive failures and last error code. Every request ends with a report to the data
 * collector.
 */
package com.gardavio.android.armada.sdk.config

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.http.ArmadaHttpClient
import com.gardavio.android.armada.sdk.AdSession
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.switches.SwitchConfigUpdater
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.TimeUtils
import com.torrevio.slice.cut.asmr.StringFog
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Random
import java.util.concurrent.ConcurrentHashMap

class FunctionConfigUpdater(val settings: IMaterialSettings) {

    /**
     * Holds one config per space. loadFunctionConfig fills it, and only a 200 response without an
     * error replaces the entry, so a 304 or a failure keeps the earlier object.
     */
    val configCache = ConcurrentHashMap<Int, FunctionConfig>()
    private val throttle = RequestThrottler(settings)

    init {
        // A ConfigRefreshManager is made only when the host context is already set; this class
        // does not keep it.
        ArmadaManager.sHostContext?.let {
            ConfigRefreshManager(it, this)
        }
    }

    /**
     * Waits for requestFunctionConfig's Response on the calling thread. Even on failure it returns
     * a new config that carries the previous content together with the new error code.
     */
    fun refreshFunctionConfig(adSpaceId: Int):FunctionConfig {
        val previousConfig: FunctionConfig = loadFunctionConfig(adSpaceId)
        val lastUpdate = settings.getFunctionConfigUpdateTime(adSpaceId)
        val ttl = previousConfig.ttl
        val now = TimeUtils.now()
        val deltaUpdateTime = now - lastUpdate
        // ttl is in seconds and the stored times are in milliseconds. With a ttl of 3600 and a
        // last update 600000 ms ago, 600000 < 3600000, so the previous config is returned without
        // a request. A ttl of 0 always falls through. Only a 200 without an error, or a 304, moves
        // lastUpdate, so failures don't extend freshness.
        if (deltaUpdateTime < ttl * 1000) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLog.instance.infoFor(
                    AdSession(adSpaceId),
                    StringFog.decrypt("")
                )
            }
            return previousConfig
        }

        // When the throttle refuses, the previous config is returned and no request time is
        // stored.
        if (!throttle.shouldRequest(adSpaceId)) {
            return previousConfig
        }
        // Stored before the request, so the throttle counts this attempt even if it fails.
        settings.setFunctionConfigLastRequestTime(adSpaceId,now)
        // Seeded from the previous config, so a 304 or a failed response still returns usable
        // content.
        val newConfig = FunctionConfig()
        newConfig.functionConfig = previousConfig.functionConfig
        newConfig.referrer = previousConfig.referrer
        newConfig.version = previousConfig.version
        newConfig.configErrorCode = previousConfig.configErrorCode

        // do request
        var functionConfig: String = ""

        var errorCode = 0
        val params = HashMap<String, Any>()
        params.put(StringFog.decrypt(""), adSpaceId)
        // The version is sent only when the previous config has one.
        previousConfig.version?.let { params[StringFog.decrypt("")] = it }
        val deviceID = DeviceInfo.instance.getDeviceId(ArmadaManager.sHostContext)
        if (!TextUtils.isEmpty(deviceID)) {
            params[StringFog.decrypt("")] = deviceID!!
        }
        val countryCode = DeviceInfo.instance.getCountryCode(ArmadaManager.sHostContext)
        var mcc: String? = null
        if (countryCode != null) {
            // The first three characters are used only when the country code has at least 5;
            // "12345" gives "123".
            if (!TextUtils.isEmpty(countryCode) && countryCode.length >= 5) {
                mcc = countryCode.substring(0, 3)
                params[StringFog.decrypt("")] = mcc
            }
        }
        val serial = DeviceInfo.instance.getSerial(ArmadaManager.sHostContext)
        if (!TextUtils.isEmpty(serial)) {
            params[StringFog.decrypt("")] = serial!!
        }
        ArmadaManager.sUtility?.let {
            params[StringFog.decrypt("")] = it.getVersionCode()
            params[StringFog.decrypt("")] = it.getFluytVersionCode()
        }
        params[StringFog.decrypt("")] = ""
        DeviceInfo.instance.appendCommonParams(ArmadaManager.sHostContext, params)
        // costTime covers only the request, including requests that fail.
        val beginTime = System.currentTimeMillis()
        var response: Response? = null
        try {
            // An exception leaves response null, which is handled further down as error 8004.
            response = requestFunctionConfig(params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val costTime = System.currentTimeMillis() - beginTime
        var responseBody: ResponseBody?
        var statusCode = 0
        if (response != null) {
            statusCode = response.code()
            if (statusCode == 200) {
                try {
                    responseBody = response.body()
                    if (responseBody != null) {
                        // An empty body leaves functionConfig as "", which JSONObject rejects;
                        // that ends in the ERROR_NOT_JSON branch.
                        functionConfig = responseBody.string()
                    }
                    // A body without the error field reads as 0 and is treated as success.
                    errorCode = JSONObject(functionConfig).optInt(StringFog.decrypt(""), 0)
                    if (errorCode == 0) {
                        // handle response config
                        newConfig.parseConfig(functionConfig)

                        // The raw string is stored only after parseConfig returns. If parsing
                        // throws, the stored config and the cache are left as they were.
                        settings.setFunctionConfig(adSpaceId,functionConfig)

                        dispatchSwitches(newConfig.configArray)

                        if (ArmadaManager.sDebugMode) {
                            ArmadaLog.instance.debug(StringFog.decrypt("") + adSpaceId + StringFog.decrypt("") + newConfig.functionConfig)
                            ArmadaLog.instance.debug(StringFog.decrypt("") + adSpaceId + StringFog.decrypt("") + newConfig.referrer)
                            ArmadaLog.instance.debug(
                                StringFog.decrypt("") + adSpaceId + StringFog.decrypt("") + newConfig.ttl
                            )
                        }

                        // Roughly one success in 100 (nextInt(100) == 0) also reports the whole
                        // raw config.
                        if (Random().nextInt(100) == 0) {
                            val reportParams = HashMap<String, Any>()
                            reportParams.put(StringFog.decrypt("") , adSpaceId)
                            reportParams.put(StringFog.decrypt(""), StringFog.decrypt(""))
                            if (!TextUtils.isEmpty(mcc)) {
                                reportParams.put(StringFog.decrypt(""), mcc!!)
                            }
                            if (!TextUtils.isEmpty(deviceID)) {
                                reportParams.put(StringFog.decrypt(""), deviceID!!)
                            }
                            reportParams.put(StringFog.decrypt(""), functionConfig)
                            if (ArmadaManager.getInstance().isInternalSpace(adSpaceId)) {
                                ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), reportParams)
                            } else {
                                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), reportParams)
                            }
                        }

                        // recordUpdateTime clears the failure count and restarts the ttl window.
                        // The cache entry is replaced last, after the config has been fully set
                        // up.
                        recordUpdateTime(adSpaceId)
                        configCache.put(adSpaceId,newConfig)

                    } else {
                        newConfig.configErrorCode = errorCode
                        recordRequestError(adSpaceId, errorCode)
                        // The server's code takes the place of 200 in the report. It also makes
                        // the success check further down fail.
                        statusCode = errorCode
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    newConfig.configErrorCode = DeviceInfo.ERROR_NOT_JSON
                    recordRequestError(adSpaceId, DeviceInfo.ERROR_NOT_JSON)
                    errorCode = DeviceInfo.ERROR_NOT_JSON
                } catch (e: Exception) {
                    e.printStackTrace()
                    newConfig.configErrorCode = 8004
                    recordRequestError(adSpaceId, 8004)
                    errorCode = 8004
                }

            } else if (statusCode == 304) {
                // Not Modified: only the update time moves, which restarts the ttl. The returned
                // config keeps the previous content.
                recordUpdateTime(adSpaceId)
            } else {
                newConfig.configErrorCode = statusCode
                recordRequestError(adSpaceId,statusCode)
            }
            // The exceptions above are all caught, so every response that arrived is closed here.
            response.close()
        } else {
            // Reached when the command has no URL or the request threw.
            newConfig.configErrorCode = 8004
            recordRequestError(adSpaceId, 8004)
        }

        // previousConfig is the cached object. Only a cached config that already has an error
        // takes this attempt's code; one at 0 stays at 0 even when this attempt failed.
        if (previousConfig.configErrorCode != 0) {
            previousConfig.configErrorCode = newConfig.configErrorCode
        }

        if (ArmadaManager.sDebugMode) {
            ArmadaLog.instance.debug(
                "[" + adSpaceId + StringFog.decrypt("") + statusCode
                        + StringFog.decrypt("") + errorCode
            )
        }

        // Report
        val reportParams = HashMap<String, Any>()
        // These timestamps only move forward. With 100 stored, an endTime of 90 is ignored and 120
        // replaces it, together with the server start time.
        if (statusCode == 200 && errorCode == 0) {
            ArmadaManager.sSettings?.let {
                if (newConfig.endTime > 0 && newConfig.endTime > it.getFunctionConfigVersionTimestamp(
                        adSpaceId
                    )
                ) {
                    it.setFunctionConfigVersionTimestamp(adSpaceId, newConfig.endTime)
                    it.setFunctionConfigUpdateServerTimestamp(adSpaceId, newConfig.startTime)
                }

                if (newConfig.expireTime > 0 && newConfig.expireTime > it.getFunctionConfigConfigTimestamp(
                        adSpaceId
                    )
                ) {
                    it.setFunctionConfigConfigTimestamp(adSpaceId, newConfig.expireTime)
                    it.setFunctionConfigUpdateServerTimestamp(adSpaceId, newConfig.startTime)
                }
            }
            // Both a clean 200 and a 304 are reported as success; anything else is reported as
            // failure.
            reportParams.put(StringFog.decrypt(""), true)
        } else if (statusCode == 304) {
            reportParams.put(StringFog.decrypt(""), true)
        } else {
            reportParams.put(StringFog.decrypt(""), false)
        }

        reportParams[StringFog.decrypt("")] = newConfig.startTime
        ArmadaManager.sSettings?.let {
            reportParams[StringFog.decrypt("")] = it.getFunctionConfigUpdateServerTimestamp(adSpaceId)
        }
        reportParams[StringFog.decrypt("")] = newConfig.endTime
        reportParams[StringFog.decrypt("")] = newConfig.expireTime
        reportParams[StringFog.decrypt("")] = newConfig.lastUpdate

        ArmadaManager.sSettings?.let {
            it.getLastVersionCode()?.let { it1 ->
                reportParams[StringFog.decrypt("")] = it1
            }
        }

        ArmadaManager.sSettings?.let {
            it.getCurrentVersionCode()?.let {it1->
                reportParams[StringFog.decrypt("")] = it1
            }
        }

        reportParams[StringFog.decrypt("")] = adSpaceId
        reportParams[StringFog.decrypt("")] = StringFog.decrypt("")
        reportParams[StringFog.decrypt("")] = statusCode
        reportParams[StringFog.decrypt("")] = errorCode
        reportParams[StringFog.decrypt("")] = costTime

        // Internal spaces report through recordInternalData, others through recordData.
        if (ArmadaManager.getInstance().isInternalSpace(adSpaceId)) {
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), reportParams)
        } else {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), reportParams)
        }

        return newConfig
    }

    /**
     * Called on a clean 200 or a 304. It restarts the ttl window and clears the count of
     * consecutive failures.
     */
    private fun recordUpdateTime(adSpaceId: Int) {
        val recordCurrentTimestamp = TimeUtils.now()
        settings.setFunctionConfigUpdateTime(adSpaceId,recordCurrentTimestamp)
        settings.setFunctionConfigRequestTimes(adSpaceId,0)
    }

    /**
     * Adds one to the space's count of consecutive failures and keeps only the latest error code.
     */
    private fun recordRequestError(adSpaceId: Int, errorCode: Int) {
        val requestTimes = settings.getFunctionConfigRequestTimes(adSpaceId)
        settings.setFunctionConfigRequestTimes(adSpaceId,requestTimes + 1)
        settings.setFunctionConfigErrorCode(adSpaceId, errorCode)
    }

    /**
     * Adds a flag to the caller's map, so params changes. Returns null when the command has no
     * URL. Exceptions from the client are passed to the caller.
     */
    @Throws(Exception::class)
    fun requestFunctionConfig(params: HashMap<String, Any>): Response? {
        params.put(StringFog.decrypt(""), true)
        val url = CMD.FUN_CONF.getUrl()
        if (url != null) {
            return ArmadaHttpClient.instanceLazy.get(url, params)
        }
        return null
    }

    /**
     * Memory comes first, then the stored config, then the backup. When neither has content and no
     * error code is stored, the code becomes 8001. The result is cached even when empty, so later
     * calls don't read the settings again until a successful refresh replaces it.
     */
    fun loadFunctionConfig(adSpaceId: Int): FunctionConfig {
        configCache[adSpaceId]?.let {
            return it
        }
        val config = FunctionConfig()
        val functionConfig = settings.getFunctionConfig(adSpaceId)
        val backupConfig = settings.getBackupFunctionConfig(adSpaceId)
        config.configErrorCode = settings.getFunctionConfigErrorCode(adSpaceId)
        // 如果配置内容为空，尝试使用备份配置
        var configContent = functionConfig
        if (TextUtils.isEmpty(configContent)) {
            configContent = backupConfig
        }
        if (!TextUtils.isEmpty(configContent)) {
            config.parseConfig(configContent!!)
        } else {
            if (config.configErrorCode == 0) {
                config.configErrorCode = 8001
            }
        }
        configCache.put(adSpaceId,config)
        return config
    }

    /**
     * Does nothing for empty or malformed JSON. SwitchConfigUpdater fills the lists of ids to
     * switch on and off. Their callbacks are posted to the main looper only when a list is
     * non-empty and the host context is set.
     */
    private fun dispatchSwitches(configArr: String?) {
        if (TextUtils.isEmpty(configArr)) {
            return
        }
        try {
            val list = JSONArray(configArr)
            val onIds = ArrayList<Int>()
            val offIds = ArrayList<Int>()
            SwitchConfigUpdater.applySwitches(list, null, onIds, offIds)
            if ((onIds.size > 0 || offIds.size > 0) && ArmadaManager.sHostContext != null) {
                Handler(Looper.getMainLooper()).post(SwitchDispatchTask(onIds, offIds))
            }
        } catch (e: JSONException) {
        }

    }

    /**
     * Runs on the main thread and handles every switch-on before any switch-off.
     */
    private class SwitchDispatchTask(
        private val switchOnIds: ArrayList<Int>,
        private val switchOffIds: ArrayList<Int>
    ) : Runnable {

        override fun run() {
            for (adSpaceId in switchOnIds) {
                ArmadaManager.getInstance().onSwitchOn(adSpaceId)
            }
            for (adSpaceId in switchOffIds) {
                ArmadaManager.getInstance().onSwitchOff(adSpaceId)
            }
        }
    }
}

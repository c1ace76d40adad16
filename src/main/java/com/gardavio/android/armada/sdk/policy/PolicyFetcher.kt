/*
 * Fetches policy data from the server at most once every three hours and turns the JSON into a map
 * from policy key to PolicyState. requestPolicy checks its inputs, the network and a token, then
 * enqueues a GET. Its callback validates the body with isResponseOk, parses it through parsePolicy
 * and parseEntry, and passes the map to ArmadaManager.sPolicyControl. The raw text and fetch time
 * are stored in the caller's settings, and policyUpdateTime is the shared state that throttles
 * later calls. Every response or error is also reported through ArmadaManager.sDataCollect.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.text.TextUtils
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.http.ArmadaHttpClient
import com.gardavio.android.armada.http.ResultCallback
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.resource.ui.core.CoreHelper
import com.torrevio.slice.cut.asmr.StringFog
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

object PolicyFetcher {

    /**更新策略数据*/
    fun requestPolicy(context: Context?, settings: IMaterialSettings?) {
        if (context == null || settings == null) {
            return
        }

        if (!DeviceInfo.isNetworkAvailable(context)) {
            return
        }

        // A null sUtility or a null token counts as empty here, so no request is sent until a
        // token exists.
        if (ArmadaManager.sUtility?.token.isNullOrEmpty()) {
            return
        }

        val currentTime = System.currentTimeMillis()
        val updateTime = settings.policyUpdateTime
        // An updateTime of 0 means never fetched, so the request goes ahead. With a last fetch 2
        // hours ago, 2h < 3h and the call returns; at 3 hours or more it proceeds.
        if (updateTime > 0L && currentTime - updateTime < TimeUnit.HOURS.toMillis(3L)) {
            return
        }

        // When the URL is null, nothing is sent and no data is recorded.
        CMD.PLC_CONF.url?.let {
            ArmadaHttpClient.instanceLazy.enqueueGet(
                    it, linkedMapOf(), object : ResultCallback<String>() {
                override fun onResult(code: Int, result: String?) {

                    // Settings change only on HTTP 200 with a body that isResponseOk accepts. Any
                    // other outcome keeps the old timestamp, so the next call can retry without
                    // waiting three hours.
                    if (code == 200 && result != null && isResponseOk(result)) {
                        val policyMap = parsePolicy(result)
                        ArmadaManager.sPolicyControl?.updatePolicies(policyMap)
                        settings.policy = result
                        settings.policyUpdateTime = System.currentTimeMillis()
                    }

                    // This is recorded after every result, successful or not, with a null body
                    // sent as "".
                    mapOf(
                            (StringFog.decrypt("")) to
                                    (StringFog.decrypt("")),
                            (StringFog.decrypt("")) to code,
                            (StringFog.decrypt("")) to (result ?: "")
                    ).let {
                        ArmadaManager.sDataCollect
                                ?.recordInternalData((StringFog.decrypt("")), it)
                    }
                }

                // A failed request leaves the settings untouched; only the error message, or "",
                // is recorded.
                override fun onError(error: Exception) {
                    mapOf(
                            (StringFog.decrypt("")) to
                                    (StringFog.decrypt("")),
                            (StringFog.decrypt("")) to (error.message ?: "")
                    ).let {
                        ArmadaManager.sDataCollect
                                ?.recordInternalData((StringFog.decrypt("")), it)
                    }
                }
            })
        }
    }

    fun isResponseOk(response: String): Boolean {
        try {
            // A missing status field defaults to 0 and is accepted, while text that is not JSON
            // ends up returning false.
            return JSONObject(response).optInt((StringFog.decrypt("")), 0) == 0
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * The returned map is never null: bad JSON gives an empty map, and a failure partway through
     * keeps the entries added so far.
     */
    fun parsePolicy(response: String): Map<String, PolicyState> {

        val policyMap = mutableMapOf<String, PolicyState>()

        try {
            val jsonObject = JSONObject(response)
            val dataIdKey = jsonObject.optString((StringFog.decrypt("")))

            // When the response names a key, the policy object is loaded from CoreHelper under
            // that key instead. If CoreHelper has nothing for it, obj is null and the map stays
            // empty. Otherwise a missing inline object makes getJSONObject throw, which is caught
            // below.
            val obj = if (!TextUtils.isEmpty(dataIdKey)) {
                CoreHelper[dataIdKey]?.let {
                    JSONObject(it)
                }
            } else {
                jsonObject.getJSONObject((StringFog.decrypt("")))
            }

            if (obj != null) {
                val iterator = obj.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    // One key is skipped. Every other value must be a JSON object, or the loop
                    // stops at that key.
                    if (key != ((StringFog.decrypt("")))) {
                        val state = obj.getJSONObject(key)
                        policyMap[key] = parseEntry(state)
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return policyMap
    }

    /**
     * Absent numeric fields become 0, including maxCount, because optInt without a fallback also
     * returns 0.
     */
    private fun parseEntry(obj: JSONObject): PolicyState {
        val entry = PolicyState()
        entry.endTime = obj.optLong(StringFog.decrypt(""), 0L)
        entry.priority = obj.optInt(StringFog.decrypt(""), 0)
        entry.startTime = obj.optLong(StringFog.decrypt(""), 0L)
        entry.count = obj.optInt(StringFog.decrypt(""), 0)
        entry.maxCount = obj.optInt((StringFog.decrypt("")))

        val impression = obj.optJSONArray(StringFog.decrypt(""))
        if (impression != null) {
            for (i in 0 until impression.length()) {
                try {
                    val value = impression.getString(i)
                    // Each item must split into exactly two parts, a count and then a timestamp;
                    // for example, parts "3" and "1000" give count 3 and timestamp 1000. Items
                    // with any other number of parts are dropped. A non-numeric part throws, but
                    // only that item is skipped.
                    val numbers = value.split(StringFog.decrypt(""))
                    if (numbers.size == 2) {
                        val imp = PolicyState.PolicyEntry()
                        imp.count = numbers[0].toInt()
                        imp.timestamp = numbers[1].toLong()
                        entry.entries.add(imp)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return entry
    }
}

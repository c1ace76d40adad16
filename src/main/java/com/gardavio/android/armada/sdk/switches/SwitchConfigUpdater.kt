/*
 * Fetches a remote list of on/off switches in the background, stores each switch's state in
 * ArmadaManager.sSettings, then tells ArmadaManager which switches turned on or off. Every entry
 * point starts a SwitchConfigTask on one single-thread executor, so runs go one after another. A
 * task stamps the request time, sleeps a random delay when not forced, sends the switch ids and
 * device details, applies the returned array, and saves timestamps, error codes and a
 * data-collection event. Success (HTTP 200 with error code 0, or 304) resets the request counter;
 * any other outcome increments it.
 */
package com.gardavio.android.armada.sdk.switches

import android.os.AsyncTask
import android.text.TextUtils
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.http.ArmadaHttpClient
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.TimeUtils
import com.gardavio.android.resource.ui.core.CoreHelper
import com.torrevio.slice.cut.asmr.StringFog
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap
import java.util.Random
import java.util.concurrent.Executors

@Suppress("UNNECESSARY_SAFE_CALL")
object SwitchConfigUpdater {

    /**
     * Only one task's background work runs at a time, so a forced fetch queued behind a sleeping
     * non-forced task waits until that task's delay and request finish.
     */
    private val executor= Executors.newSingleThreadExecutor()

    /**
     * The default listener starts a task with the given force flag; replacing it, as resetListener
     * does, changes what an onFetch call triggers.
     */
    var listener: SwitchFetchListener = object : SwitchFetchListener {
        override fun onFetch(force: Boolean) {
            SwitchConfigTask().executeOnExecutor(executor, force)
        }
    }

    /**
     * Built lazily, on the first call to fetchIfAllowed or forceFetchIfAllowed.
     */
    private val policy: UpdatePolicy
            by lazy { UpdatePolicy() }

    fun resetListener() {
        listener = DefaultSwitchListener()
    }

    /**
     * Non-forced: the task sleeps a random delay first and includes the stored trans-back value in
     * the request.
     */
    fun fetchIfAllowed() {
        if (policy.shouldFetch()) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLog.instance.warn(StringFog.decrypt(""))
            }
            SwitchConfigTask().executeOnExecutor(executor, false)
        }
    }

    /**
     * Skips the policy check; the task neither sleeps nor sends the trans-back value.
     */
    fun forceFetch() {
        SwitchConfigTask().executeOnExecutor(executor, true)
    }

    /**
     * Gated by the policy like fetchIfAllowed, but the task runs forced.
     */
    fun forceFetchIfAllowed() {
        if (policy.shouldFetch()) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLog.instance.warn(StringFog.decrypt(""))
            }
            SwitchConfigTask().executeOnExecutor(executor, true)
        }
    }

    /**
     * Called on HTTP 200 with error code 0 and on 304; zeroing the counter undoes the failure
     * count kept by incrementRequestTimes.
     */
    private fun markUpdated() {
        ArmadaManager.sSettings?.setLastSwitchConfigUpdateTime(TimeUtils.now())
        ArmadaManager.sSettings?.setSwitchConfigRequestTimes(0)
    }

    /**
     * Called only when a run ends without success; does nothing when settings is null.
     */
    private fun incrementRequestTimes() {
        ArmadaManager.sSettings?.let {
            it.setSwitchConfigRequestTimes(it.getSwitchConfigRequestTimes() + 1)
        }
    }

    /**
     * Stores 3 for an enabled switch and 2 for a disabled one, and adds an id to the enable or
     * disable list only when the stored value differs. For example, stored 2 with enable true
     * becomes 3 and the id goes into enableSwitchIds; a repeat fetch with the same value adds
     * nothing. An entry missing either field throws JSONException and is skipped, including from
     * allSwitchIds. Returns without touching the lists when settings is null.
     */
    fun applySwitches(
        arraySwitchDetail: JSONArray?,
        allSwitchIds: MutableList<Int>?,
        enableSwitchIds: MutableList<Int>?,
        disableSwitchIds: MutableList<Int>?
    ) {
        val settings = ArmadaManager.sSettings ?: return
        arraySwitchDetail?.let {
            val size = it.length()
            for (i in 0 until size) {
                try {
                    val switchDetail = it.getJSONObject(i)
                    val id: Int = switchDetail.getInt(StringFog.decrypt(""))
                    val enable: Boolean = switchDetail.getBoolean(StringFog.decrypt(""))
                    if (enable && settings.getSwitch(id) != 3) {
                        settings.setSwitch(id, 3)
                        enableSwitchIds?.add(id)

                    } else if (!enable && settings.getSwitch(id) != 2) {
                        settings.setSwitch(id, 2)
                        disableSwitchIds?.add(id)
                    }
                    // Every parsed id lands here, changed or not; the caller uses this to find
                    // requested ids the server left out.
                    allSwitchIds?.add(id)

                } catch (e: JSONException) {
                    if (ArmadaManager.sDebugMode) {
                        e.printStackTrace()
                    }
                }

            }
        }
    }

    /**
     * Null gives an empty string. Otherwise the prefix comes first and each id is followed by the
     * separator, so the separator also trails the last id; an empty list yields only the prefix.
     */
    private fun joinIds(ids: List<Int>?): String {
        if (ids == null) return ""
        val sb: StringBuilder = StringBuilder()
        sb.append(StringFog.decrypt(""))
        ids.forEach {
            sb.append(it).append(StringFog.decrypt(""))
        }
        return sb.toString()
    }

    //更新Switch数据
    class SwitchConfigTask : AsyncTask<Boolean, Void, String?>() {
        /**
         * Filled during the background run by applySwitches and read in onPostExecute; each task
         * has its own lists.
         */
        private val enableIds: MutableList<Int> = ArrayList()
        private val disableIds: MutableList<Int> = ArrayList()

        companion object {
            // Random.nextInt excludes its bound, so the delay is 0 to 299 seconds; in debug mode
            // the bound is 1, giving 0.
            private var maxDelaySeconds = 300 //5分钟
        }

        override fun doInBackground(vararg force: Boolean?): String? {
            return requestConfig(*force)
        }

        /**
         * requestConfig returns null, so referrer is null here; only the enable and disable lists
         * matter.
         */
        override fun onPostExecute(referrer: String?) {
            notifySwitchChanges(referrer)
        }

        /**
         * Runs on the calling thread before the background work, so the request time is saved even
         * if the request later fails.
         */
        override fun onPreExecute() {
            ArmadaManager.sSettings?.setSwitchConfigLastRequestTime(TimeUtils.now())
        }

        /**
         * Only the first argument is read, and a null first argument does nothing. For force false
         * outside debug mode, a draw of 137 sleeps 137000 ms; an interrupt is printed and the
         * update still runs.
         */
        protected fun requestConfig(vararg force: Boolean?): String? {
            force[0]?.also {
                if (!it) {
                    val bound = if (ArmadaManager.sDebugMode) 1 else maxDelaySeconds
                    val delay =
                        Random().nextInt(bound)
                            .toLong()
                    try {
                        Thread.sleep(delay * 1000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
                updateSwitches(it)
            }
            return null
        }

        private fun updateSwitches(force: Boolean) {
            // This list is changed later by removeAll, and the changed list is what is reported at
            // the end.
            val ids = ArmadaManager.instance.getSwitchIds()
            if (ids.isEmpty()) {
                if (ArmadaManager.sDebugMode) ArmadaLog.instance.error(StringFog.decrypt(""))
                return
            }

            val settings = ArmadaManager.sSettings
            val info: MutableMap<String, Any> = HashMap()
            // The stored trans-back value goes only with non-forced requests.
            if (!force) {
                val trans: String? = settings?.getSwitchTransBack()
                if (!TextUtils.isEmpty(trans)) {
                    info[StringFog.decrypt("")] = trans!!
                }
            }
            info[StringFog.decrypt("")] = ids
            val androidId: String = DeviceInfo.getAndroidId(ArmadaManager.sHostContext)
            if (!TextUtils.isEmpty(androidId)) {
                info[StringFog.decrypt("")] = androidId
            }
            info[StringFog.decrypt("")] = ArmadaManager.sDebugMode
            val advertisingId: String = DeviceInfo.getAdvertisingId(ArmadaManager.sHostContext)
            if (!TextUtils.isEmpty(advertisingId)) {
                info[StringFog.decrypt("")] = advertisingId
            }
            val simOperator: String = DeviceInfo.getSimOperator(ArmadaManager.sHostContext)
            // Sends only the first three characters, the mobile country code of the MCC+MNC
            // operator string, and only when it has at least five characters.
            if (!TextUtils.isEmpty(simOperator) && simOperator.length >= 5) {
                info[StringFog.decrypt("")] = simOperator.substring(0, 3)
            }
            val utility = ArmadaManager.sUtility
            if (utility != null) {
                info[StringFog.decrypt("")] = utility.getVersionCode()
                info[StringFog.decrypt("")] = utility.getFluytVersionCode()
            }
            info[StringFog.decrypt("")] = true
            DeviceInfo.putDeviceInfo(ArmadaManager.sHostContext, info)
            // Times only postRequest; reading and parsing the body are not included.
            val start = System.currentTimeMillis()
            val response: Response? = postRequest(info)
            val duration: Long = System.currentTimeMillis() - start
            // These zeros stay when there is no response or parsing fails; code 0 then makes the
            // run count as failed below.
            var code = 0
            var errorCode = 0
            var updateTime: Long = 0
            var cfgVersion: Long = 0
            var cfgConfig: Long = 0
            var reqTime: Long = 0
            if (response != null) {
                try {
                    val body = response.body()
                    // An empty body becomes an empty JSON object, so every opt call below returns
                    // its default.
                    val content: String =
                            if (body != null) body?.string() ?: "" else ""
                    code = response.code()
                    val json = if (TextUtils.isEmpty(content)) {
                        JSONObject()
                    } else {
                        JSONObject(content)
                    }
                    errorCode = json.optInt(StringFog.decrypt(""), 0)
                    updateTime = json.optLong(StringFog.decrypt(""), 0)
                    cfgVersion = json.optLong(StringFog.decrypt(""), 0)
                    cfgConfig = json.optLong(StringFog.decrypt(""), 0)
                    reqTime = json.optLong(StringFog.decrypt(""), 0)
                    if (code == 200 && errorCode == 0) {
                        if (ArmadaManager.sDebugMode) {
                            ArmadaLog.instance.warn(StringFog.decrypt("") + content)
                        }
                        var arraySwitchDetail: JSONArray? = null
                        // The flag picks the source of the switch array: a string passed through
                        // CoreHelper.get and parsed as an object, or an array read directly from
                        // the response.
                        if (json.optBoolean(StringFog.decrypt(""), false)) {
                            val dSwitch: String = json.optString(StringFog.decrypt(""))
                            if (!TextUtils.isEmpty(dSwitch)) {
                                val ds = CoreHelper.get(dSwitch)
                                arraySwitchDetail = JSONObject(ds)
                                    .optJSONArray(StringFog.decrypt(""))
                            }
                        } else {
                            arraySwitchDetail = json.optJSONArray(StringFog.decrypt(""))
                        }

                        //应用开关
                        val chgdIds = ArrayList<Int>()
                        SwitchConfigUpdater.applySwitches(
                            arraySwitchDetail, chgdIds, enableIds, disableIds
                        )
                        // Requested ids the server did not list are set to 1, and no listener is
                        // told. For example, requesting [5, 7, 9] when the server returns 5 and 9
                        // stores 1 for 7.
                        ids.removeAll(chgdIds)
                        ids.forEach {
                            ArmadaManager.sSettings?.setSwitch(it, 1)
                        }


                        // A non-empty referrer is stored as the trans-back value, which the next
                        // non-forced request sends back.
                        val referrer: String = json.optString(StringFog.decrypt(""))
                        if (!TextUtils.isEmpty(referrer)) {
                            saveReferrer(referrer)
                            ArmadaManager.sSettings?.setSwitchTransBack(referrer)
                        }
                        SwitchConfigUpdater.markUpdated()
                        //保存错误码
                        ArmadaManager.sSettings?.setSwitchConfigErrorCode(
                            DeviceInfo.parseErrorCode(
                                content
                            )
                        )
                    } else {
                        // 304 counts as success: the update time is stamped, but no switch
                        // changes.
                        if (code == 304) {
                            SwitchConfigUpdater.markUpdated()
                            if (ArmadaManager.sDebugMode) ArmadaLog.instance.error(StringFog.decrypt(""))
                        } else {
                            if (ArmadaManager.sDebugMode) ArmadaLog.instance.error(StringFog.decrypt("") + code)
                            // The server's error code wins over the HTTP code: HTTP 500 with no
                            // error code stores 500, while HTTP 200 with error code 17 stores 17.
                            ArmadaManager.sSettings?.setSwitchConfigErrorCode(
                                if (errorCode == 0) code else errorCode
                            )
                        }
                    }
                } catch (e: Exception) {
                    if (ArmadaManager.sDebugMode)
                        ArmadaLog.instance.error(StringFog.decrypt("") + e.message)
                    // Any failure while reading or parsing the response, or applying it, stores
                    // 8002.
                    ArmadaManager.sSettings?.setSwitchConfigErrorCode(8002)
                }
            } else {
                if (ArmadaManager.sDebugMode) ArmadaLog.instance.error(StringFog.decrypt(""))
                // No response, whether from a missing URL or a failed request, stores 8004.
                ArmadaManager.sSettings?.setSwitchConfigErrorCode(8004)
            }
            //本地保存时间戳
            val successed = if (code == 200 && errorCode == 0) {
                settings?.let {
                    if (cfgVersion > 0 && cfgVersion > it.getSwitchConfigVersionTimestamp()) {
                        it.setSwitchConfigVersionTimestamp(cfgVersion)
                        it.setSwitchConfigUpdateServerTimestamp(updateTime)
                    }
                    if (cfgConfig > 0 && cfgConfig > it.getSwitchConfigConfigTimestamp()) {
                        it.setSwitchConfigConfigTimestamp(cfgConfig)
                        it.setSwitchConfigUpdateServerTimestamp(updateTime)
                    }
                }
                true
            } else if (code == 304) {
                true
            } else {
                SwitchConfigUpdater.incrementRequestTimes()
                false
            }
            // Collects the outcome, changed ids, timestamps, version codes and timing into one
            // event for sDataCollect.
            val replaceKeyMap = HashMap<String, Any>()
            replaceKeyMap[StringFog.decrypt("")] = successed
            replaceKeyMap[StringFog.decrypt("")] = joinIds(enableIds)
            replaceKeyMap[StringFog.decrypt("")] = joinIds(disableIds)
            replaceKeyMap[StringFog.decrypt("")] = updateTime
            if (settings != null) {
                replaceKeyMap[StringFog.decrypt("")] = settings.getSwitchConfigUpdateServerTimestamp()
            }
            replaceKeyMap[StringFog.decrypt("")] = cfgVersion
            replaceKeyMap[StringFog.decrypt("")] = cfgConfig
            replaceKeyMap[StringFog.decrypt("")] = reqTime
            val lastVersionCode = settings?.getLastVersionCode()
            if (null != lastVersionCode) {
                replaceKeyMap[StringFog.decrypt("")] = lastVersionCode
            }
            val currentVersionCode = settings?.getCurrentVersionCode()
            if (null != currentVersionCode) {
                replaceKeyMap[StringFog.decrypt("")] = currentVersionCode
            }
            // After a success this holds the requested ids not listed by the server, the ones set
            // to 1; otherwise it holds the full requested list.
            replaceKeyMap[StringFog.decrypt("")] = joinIds(ids)
            replaceKeyMap[StringFog.decrypt("")] = StringFog.decrypt("")
            replaceKeyMap[StringFog.decrypt("")] = code
            replaceKeyMap[StringFog.decrypt("")] = errorCode
            replaceKeyMap[StringFog.decrypt("")] = duration
            // Skipped when sDataCollect is null.
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), replaceKeyMap)
        }

        /**
         * Runs on the main thread after doInBackground, calling the switch callbacks in the order
         * the ids were added.
         */
        protected fun notifySwitchChanges(referrer: String?) {
            for (id in enableIds) {
                ArmadaManager.instance.onSwitchOn(id)
            }
            for (id in disableIds) {
                ArmadaManager.instance.onSwitchOff(id)
            }
        }

        /**
         * Returns null when CMD.SW_CONF has no URL or the request throws; the caller records that
         * as 8004.
         */
        fun postRequest(info: MutableMap<String, Any>): Response? {
            var response: Response? = null
            try {
                CMD.SW_CONF.getUrl()?.apply {
                    response = ArmadaHttpClient.getInstanceLazy().get(this,info)
                }
            } catch (e: Exception) {
                if (ArmadaManager.sDebugMode)
                    ArmadaLog.instance.error(StringFog.decrypt("") + e.javaClass.name)
            }
            return response
        }

        /**
         * Reads one field from the referrer JSON. If parsing fails, null is still saved and passed
         * to onSwitchReferrerUpdated along with the old value.
         */
        private fun saveReferrer(referrer: String?) {
            var newReferrer: String? = null
            try {
                newReferrer = JSONObject(referrer).getString(StringFog.decrypt(""))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val oldReferrer: String? = ArmadaManager.sSettings?.getSwitchReferrer()
            ArmadaManager.sSettings?.setSwitchReferrer(newReferrer)
            ArmadaManager.instance
                .onSwitchReferrerUpdated(oldReferrer, newReferrer)
        }
    }

}

/*
 * Keeps per-ad-space display configuration and decides whether an ad may be shown now. addAdSpace
 * pairs each registered space with a parser. updateConfig hands a FunctionUpdateTask to one shared
 * single-thread executor, and the task's listener stores the parsed FunctionConfig list in
 * mConfigMap. isShowable queues such an update, reads the cached list, picks the first config
 * matching the current time and applies its spacing and daily cap, using the last show timestamp
 * and today's count that onMaterialShow keeps in Fluyt.sPrefs.
 */
package com.android.fluyt.function

import android.text.format.DateUtils
import com.android.fluyt.sdk.Fluyt
import com.android.fluyt.utils.TLog
import com.torrevio.slice.cut.asmr.StringFog
import org.json.JSONArray
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

class FunctionConfigManager private constructor() {

    interface IParseConfig {
        /**
         * 解析所需信息
         * @param data 配置数据
         * @return 解析出的配置列表
         */
        fun parseData(data: JSONArray?): List<FunctionConfig>
    }

    companion object {

        val TAG = FunctionConfigManager::class.java.simpleName
        private var sInstance: FunctionConfigManager? = null
        /**
         * A single thread means queued update tasks run one after another in submission order.
         */
        private val sExecutorService = Executors.newSingleThreadExecutor()
        @JvmStatic
        fun getInstance(): FunctionConfigManager {
                if (sInstance == null) {
                    synchronized(FunctionConfigManager::class.java) {
                        if (sInstance == null) {
                            sInstance = FunctionConfigManager()
                        }
                    }
                }
                return sInstance!!
            }

        private fun getShowTimesKey(adSpace: Int): String {
            return StringFog.decrypt("") + adSpace
        }

        private fun getKeyShowTimestamp(adSpace: Int): String {
            return StringFog.decrypt("") + adSpace
        }
    }

    /**
     * 广告位
     */
    private val mAdSpace: MutableSet<Int>

    /**
     * 配置信息解析器
     */
    private val mParseConfigs = ConcurrentHashMap<Int, IParseConfig>()

    /**
     * 广告位和配置的映射
     */
    private val mConfigMap = ConcurrentHashMap<Int, List<FunctionConfig>>()

    init {
        mAdSpace = HashSet<Int>()
    }

    /**
     * 添加广告位
     * @param adSpace 广告位
     */
    fun addAdSpace(adSpace: Int?) {
        // Only positive ids are registered, while null, zero or negative ids are only logged.
        // Registering an id again replaces its parser with a new one.
        if (adSpace != null && adSpace > 0) {
            mAdSpace.add(adSpace)
            mParseConfigs.put(adSpace, FunctionConfigParser())
        } else {
            if (TLog.DBG) {
                TLog.i(TAG, StringFog.decrypt("") + adSpace)
            }
        }
    }

    /**
     * 当素材展示时期调用，用来记录展示次数
     * @param adSpace 广告位
     */
    fun onMaterialShow(adSpace: Int?) {
        val currentTimestamp = System.currentTimeMillis()
        // The previous timestamp is read before being overwritten because it decides whether
        // today's count continues or restarts. A last show earlier today with count 2 gives 3,
        // while a last show yesterday gives 1. A null id throws here.
        val lastTimestamp = Fluyt.sPrefs!!.getLong(getKeyShowTimestamp(adSpace!!))
        Fluyt.sPrefs!!.setLong(getKeyShowTimestamp(adSpace), currentTimestamp)
        if (DateUtils.isToday(lastTimestamp)) {
            var count = Fluyt.sPrefs!!.getInt(getShowTimesKey(adSpace))
            Fluyt.sPrefs!!.setInt(getShowTimesKey(adSpace), ++count)
        } else { // 不是同一天
            Fluyt.sPrefs!!.setInt(getShowTimesKey(adSpace), 1)
        }
        Fluyt.sPrefs!!.setLong(getKeyShowTimestamp(adSpace), currentTimestamp)
        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt("") + Fluyt.sPrefs!!.getInt(getShowTimesKey(adSpace)))
        }
    }

    /**
     * 移除广告位
     * @param adSpace 广告位
     */
    fun removeAdSpace(adSpace: Int?) {
        if (adSpace != null) {
            mAdSpace.remove(adSpace)
            mParseConfigs.remove(adSpace)
        }
    }

    /**
     * 当前是否能显示广告，不能则无广告
     * @param adSpace 广告位
     * @param isMono 没有配置时的返回值
     * @return true 能显示广告，false 不能显示广告
     */
    @JvmOverloads
    fun isShowable(adSpace: Int, isMono: Boolean = false): Boolean {
        // 读取配置
        updateConfig(adSpace)
        // 根据配置开关对应的广告
        val function = mConfigMap[adSpace]
        // The update queued above runs on the executor, so this read may still see an earlier
        // update's list, or nothing, in which case isMono is returned.
        if (function == null || function.size == 0) {
            return isMono
        }

        var showable = false
        // Only the first config whose period and weekday match now is used. If its spacing or cap
        // fails, later configs are not tried and the result is false.
        for (idx in function.indices) {
            val config = function[idx]
            if (config.isShowable(System.currentTimeMillis())) {
                showable = isShowableInternal(adSpace, config)
                break
            }
        }
        return showable
    }

    /**
     * isShowable 的内部调用
     * @param adSpace 广告位
     * @param config 当前时间生效的配置
     * @return 是否能展示
     */
    private fun isShowableInternal(adSpace: Int?, config: FunctionConfig?): Boolean {
        if (adSpace == null || config == null) {
            return false
        }

        // 保存的上次展示完成的时间戳
        val lastTimestamp = Fluyt.sPrefs!!.getLong(getKeyShowTimestamp(adSpace))

        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt("") + lastTimestamp + StringFog.decrypt("") + config.intervalToMillis)
        }
        // 保存时间位置距离现在少于间隔时间则不能展示
        if (System.currentTimeMillis() - lastTimestamp < config.intervalToMillis) {
            if (TLog.DBG) {
                TLog.i(TAG, StringFog.decrypt(""))
            }
            return false
        } else if (DateUtils.isToday(lastTimestamp)) { // 展示时间到当前是同一天的话，需要做限制次数
            val count = Fluyt.sPrefs!!.getInt(getShowTimesKey(adSpace))
            if (TLog.DBG) {
                TLog.i(TAG, StringFog.decrypt("") + count + StringFog.decrypt("") + config.dailyLimit)
            }
            // With no configured limit, dailyLimit is Int.MAX_VALUE, so this comparison never
            // blocks.
            if (count >= config.dailyLimit) {
                if (TLog.DBG) {
                    TLog.i(TAG, StringFog.decrypt(""))
                }
                return false
            }
        }

        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt(""))
        }

        return true
    }

    /**
     * 更新配置信息
     * @param adSpace 广告位
     */
    private fun updateConfig(adSpace: Int?) {
        val request = FunctionUpdateTask(adSpace!!, getParseConfig(adSpace))
        request.setFunctionUpDateListener(object: FunctionUpdateTask.FunctionUpDateListener {
            override fun onFunctionUpdate(adSpace: Int, config: List<FunctionConfig>) {
                // The result is keyed by the id the task reports and replaces any previous list
                // for that space.
                mConfigMap[adSpace] = config
            }

        })
        request.executeOnExecutor(sExecutorService)
    }

    private fun getParseConfig(adSpace: Int): IParseConfig? {
        return mParseConfigs[adSpace]
    }

    /**
     * 启动更新任务
     */
    fun startUpdateTask() {
        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt(""))
        }
        // Queues one update per registered ad space, and the executor runs them in turn.
        if (!mAdSpace.isEmpty()) {
            for (adSpace in mAdSpace) {
                updateConfig(adSpace)
            }
        }
    }
}

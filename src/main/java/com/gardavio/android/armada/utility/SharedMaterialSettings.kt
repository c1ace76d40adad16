/*
 * Stores the SDK's settings as key–value pairs, one getter/setter pair per interface property,
 * under either a fixed key or a key built from a prefix plus a material id, function id, switch
 * type or platform name. Reads and writes go through one SettingsStore built from the
 * constructor's context, and getters return a default (null, 0, UNKNOWN or an empty string) when
 * nothing has been stored. Most per-id keys come from buildKey, but function configs, backup
 * function configs and auto-cache records append the id straight to the prefix. clearArmadaConfig
 * does not use SettingsStore: it opens a SharedPreferences file through ArmadaManager's host
 * context and deletes the entries whose key starts with the material config prefix. No call order
 * is required; a getter called before its setter returns its default.
 */
package com.gardavio.android.armada.utility

import android.content.Context
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.sdk.ArmadaManager
import com.torrevio.slice.cut.asmr.StringFog

class SharedMaterialSettings(context: Context) : IMaterialSettings {

    /**
     * Shared by every getter and setter in the class and created once per instance;
     * clearArmadaConfig is the only method that reaches storage another way.
     */
    private val preferenceStore: SettingsStore = SettingsStore(context)

    /**
     * Key strings are resolved once, when the companion is first loaded, so every call reuses the
     * same values.
     */
    companion object {
        const val STATE_IDLE: Int = 0
        const val STATE_LOADING: Int = 1
        const val STATE_SUCCESS: Int = 2
        const val STATE_FAILED: Int = 3

        // Three-valued setting codes. getAllowPersonalizedMaterial returns UNKNOWN when no choice
        // is stored, so callers can tell an unset value from an explicit DISABLED.
        const val UNKNOWN: Int = -1
        const val DISABLED: Int = 0
        const val ENABLED: Int = 1

        // clearArmadaConfig matches stored keys against this prefix. If the prefix changes,
        // entries already written under the old one can no longer be read and are not removed by a
        // clear.
        private val MATERIAL_CONFIG_KEY_PREFIX: String = StringFog.decrypt("")
        private val BACKUP_MATERIAL_CONFIG_KEY_PREFIX: String = StringFog.decrypt("")
        // This prefix, BACKUP_FUNCTION_CONFIG_KEY_PREFIX and AUTO_CACHE_RECORD_KEY_PREFIX are
        // joined to the id by plain concatenation, not through buildKey.
        private val FUNCTION_CONFIG_KEY_PREFIX: String = StringFog.decrypt("")
        private val BACKUP_FUNCTION_CONFIG_KEY_PREFIX: String = StringFog.decrypt("")
        private val COMMON_RES_CONFIG_KEY: String = StringFog.decrypt("")
        private val SWITCH_KEY_PREFIX: String = StringFog.decrypt("")
        private val LAST_SWITCH_CONFIG_UPDATE_TIME_KEY: String = StringFog.decrypt("")
        private val SWITCH_CONFIG_LAST_REQUEST_TIME_KEY: String = StringFog.decrypt("")
        private val SWITCH_CONFIG_REQUEST_TIMES_KEY: String = StringFog.decrypt("")
        private val SWITCH_CONFIG_ERROR_CODE_KEY: String = StringFog.decrypt("")
        private val FUNCTION_CONFIG_UPDATE_TIME_KEY_PREFIX: String = StringFog.decrypt("")
        private val FUNCTION_CONFIG_LAST_REQUEST_TIME_KEY_PREFIX: String = StringFog.decrypt("")
        private val FUNCTION_CONFIG_REQUEST_TIMES_KEY_PREFIX: String = StringFog.decrypt("")
        private val FUNCTION_CONFIG_ERROR_CODE_KEY_PREFIX: String = StringFog.decrypt("")
        private val LAST_VERSION_CODE_KEY: String = StringFog.decrypt("")
        private val CURRENT_VERSION_CODE_KEY: String = StringFog.decrypt("")
        private val SWITCH_CONFIG_UPDATE_SERVER_TIMESTAMP_KEY: String = StringFog.decrypt("")
        private val SWITCH_CONFIG_VERSION_TIMESTAMP_KEY: String = StringFog.decrypt("")
        private val SWITCH_CONFIG_CONFIG_TIMESTAMP_KEY: String = StringFog.decrypt("")
        private val FUNCTION_CONFIG_UPDATE_SERVER_TIMESTAMP_KEY_PREFIX: String = StringFog.decrypt("")
        private val FUNCTION_CONFIG_VERSION_TIMESTAMP_KEY_PREFIX: String = StringFog.decrypt("")
        private val FUNCTION_CONFIG_CONFIG_TIMESTAMP_KEY_PREFIX: String = StringFog.decrypt("")
        private val MATERIAL_CONFIG_UPDATE_SERVER_TIMESTAMP_KEY_PREFIX: String = StringFog.decrypt("")
        private val MATERIAL_CONFIG_VERSION_TIMESTAMP_KEY_PREFIX: String = StringFog.decrypt("")
        private val MATERIAL_CONFIG_CONFIG_TIMESTAMP_KEY_PREFIX: String = StringFog.decrypt("")
        private val AUTO_CACHE_RECORD_KEY_PREFIX: String = StringFog.decrypt("")
        private val ALLOW_PERSONALIZED_MATERIAL_KEY: String = StringFog.decrypt("")
        private val SWITCH_REFERRER_KEY: String = StringFog.decrypt("")
        private val SWITCH_TRANS_BACK_KEY: String = StringFog.decrypt("")
        private val ARMADA_VERSION_CODE_KEY: String = StringFog.decrypt("")
        private val MATERIAL_LIFE_KEY: String = StringFog.decrypt("")
        private val ALIVE_TIME_KEY: String = StringFog.decrypt("")
        // Used with buildKey and a platform name, so each platform gets its own entry: platform
        // "p" gives this prefix, the separator, then "p".
        private val LAST_REQUEST_TIME_KEY_PREFIX: String = StringFog.decrypt("")
        private val PLATFORM_REQUESTS_KEY_PREFIX: String = StringFog.decrypt("")
        private val POLICY_KEY: String = StringFog.decrypt("")
        private val POLICY_UPDATE_TIME_KEY: String = StringFog.decrypt("")
    }

    override fun getCommonResConfig(): String? = preferenceStore.getString(COMMON_RES_CONFIG_KEY, null)

    override fun setCommonResConfig(value: String?) {
        preferenceStore.putString(COMMON_RES_CONFIG_KEY, value)
    }

    override fun getSwitchReferrer(): String? = preferenceStore.getString(SWITCH_REFERRER_KEY, null)

    override fun setSwitchReferrer(value: String?) {
        preferenceStore.putString(SWITCH_REFERRER_KEY, value)
    }

    override fun getSwitchTransBack(): String? = preferenceStore.getString(SWITCH_TRANS_BACK_KEY, null)

    override fun setSwitchTransBack(value: String?) {
        preferenceStore.putString(SWITCH_TRANS_BACK_KEY, value)
    }

    /**
     * A result of 0L means nothing has been stored yet or 0 was stored; this class cannot tell the
     * two apart.
     */
    override fun getLastSwitchConfigUpdateTime(): Long = preferenceStore.getLong(LAST_SWITCH_CONFIG_UPDATE_TIME_KEY, 0L)

    override fun setLastSwitchConfigUpdateTime(value: Long) {
        preferenceStore.putLong(LAST_SWITCH_CONFIG_UPDATE_TIME_KEY, value)
    }

    override fun getSwitchConfigLastRequestTime(): Long = preferenceStore.getLong(SWITCH_CONFIG_LAST_REQUEST_TIME_KEY, 0L)

    override fun setSwitchConfigLastRequestTime(value: Long) {
        preferenceStore.putLong(SWITCH_CONFIG_LAST_REQUEST_TIME_KEY, value)
    }

    /**
     * The count is stored exactly as passed in and never incremented here, so a caller that counts
     * requests must read it, add one and set it back.
     */
    override fun getSwitchConfigRequestTimes(): Int = preferenceStore.getInt(SWITCH_CONFIG_REQUEST_TIMES_KEY, 0)

    override fun setSwitchConfigRequestTimes(value: Int) {
        preferenceStore.putInt(SWITCH_CONFIG_REQUEST_TIMES_KEY, value)
    }

    override fun getSwitchConfigErrorCode(): Int = preferenceStore.getInt(SWITCH_CONFIG_ERROR_CODE_KEY, 0)

    override fun setSwitchConfigErrorCode(value: Int) {
        preferenceStore.putInt(SWITCH_CONFIG_ERROR_CODE_KEY, value)
    }

    /**
     * Version codes are kept as strings, unlike the Int value behind setArmadaVersionCode and
     * getLastArmadaVersionCode.
     */
    override fun getCurrentVersionCode(): String? = preferenceStore.getString(CURRENT_VERSION_CODE_KEY, null)

    override fun setCurrentVersionCode(value: String?) {
        preferenceStore.putString(CURRENT_VERSION_CODE_KEY, value)
    }

    override fun getLastVersionCode(): String? = preferenceStore.getString(LAST_VERSION_CODE_KEY, null)

    override fun setLastVersionCode(value: String?) {
        preferenceStore.putString(LAST_VERSION_CODE_KEY, value)
    }

    override fun getSwitchConfigUpdateServerTimestamp(): Long = preferenceStore.getLong(SWITCH_CONFIG_UPDATE_SERVER_TIMESTAMP_KEY, 0)

    override fun setSwitchConfigUpdateServerTimestamp(value: Long) {
        preferenceStore.putLong(SWITCH_CONFIG_UPDATE_SERVER_TIMESTAMP_KEY, value)
    }

    override fun getSwitchConfigVersionTimestamp(): Long = preferenceStore.getLong(SWITCH_CONFIG_VERSION_TIMESTAMP_KEY, 0)

    override fun setSwitchConfigVersionTimestamp(value: Long) {
        preferenceStore.putLong(SWITCH_CONFIG_VERSION_TIMESTAMP_KEY, value)
    }

    override fun getSwitchConfigConfigTimestamp(): Long = preferenceStore.getLong(SWITCH_CONFIG_CONFIG_TIMESTAMP_KEY, 0)

    override fun setSwitchConfigConfigTimestamp(value: Long) {
        preferenceStore.putLong(SWITCH_CONFIG_CONFIG_TIMESTAMP_KEY, value)
    }

    /**
     * Defaults to UNKNOWN (-1) rather than 0, so a missing entry is not read as DISABLED.
     */
    override fun getAllowPersonalizedMaterial(): Int = preferenceStore.getInt(ALLOW_PERSONALIZED_MATERIAL_KEY, UNKNOWN)

    override fun setAllowPersonalizedMaterial(value: Int) {
        preferenceStore.putInt(ALLOW_PERSONALIZED_MATERIAL_KEY, value)
    }

    /**
     * Reads the key written by setArmadaVersionCode and returns 0 until that setter has run.
     */
    override fun getLastArmadaVersionCode(): Int = preferenceStore.getInt(ARMADA_VERSION_CODE_KEY, 0)

    /**
     * Key is MATERIAL_CONFIG_KEY_PREFIX, the separator, then the id: materialId 12 gives prefix +
     * separator + "12". The read must pass the same id to find the entry.
     */
    override fun setMaterialConfig(materialId: Int, value: String) {
        preferenceStore.putString(buildKey(MATERIAL_CONFIG_KEY_PREFIX, materialId), value)
    }

    override fun getMaterialConfig(materialId: Int): String? = preferenceStore.getString(buildKey(MATERIAL_CONFIG_KEY_PREFIX, materialId), null)

    /**
     * The backup copy has its own prefix, so writing the backup never overwrites the primary
     * config for the same id, and the reverse also holds.
     */
    override fun setBackupMaterialConfig(materialId: Int, value: String) {
        preferenceStore.putString(buildKey(BACKUP_MATERIAL_CONFIG_KEY_PREFIX, materialId), value)
    }

    override fun getBackupMaterialConfig(materialId: Int): String? = preferenceStore.getString(buildKey(BACKUP_MATERIAL_CONFIG_KEY_PREFIX, materialId), null)

    override fun setFunctionConfig(functionId: Int, value: String) {
        // The id follows the prefix with no separator: functionId 5 gives prefix + "5". Keep this
        // form, because a key built through buildKey would not find entries already stored this
        // way.
        preferenceStore.putString(FUNCTION_CONFIG_KEY_PREFIX + functionId, value)
    }

    override fun getFunctionConfig(functionId: Int): String? = preferenceStore.getString(FUNCTION_CONFIG_KEY_PREFIX + functionId, null)

    override fun setBackupFunctionConfig(functionId: Int, value: String) {
        preferenceStore.putString(BACKUP_FUNCTION_CONFIG_KEY_PREFIX + functionId, value)
    }

    override fun getBackupFunctionConfig(functionId: Int): String? = preferenceStore.getString(BACKUP_FUNCTION_CONFIG_KEY_PREFIX + functionId, null)

    /**
     * One Int per switch type, under a key built by buildKey; getSwitch returns 0 for a type that
     * was never set.
     */
    override fun setSwitch(type: Int, value: Int) {
        preferenceStore.putInt(buildKey(SWITCH_KEY_PREFIX, type), value)
    }

    override fun getSwitch(type: Int): Int = preferenceStore.getInt(buildKey(SWITCH_KEY_PREFIX, type), 0)

    /**
     * Each function id has its own update time, request time, request count, error code and three
     * timestamps, each under a different prefix passed through buildKey, so updating one leaves
     * the others unchanged.
     */
    override fun setFunctionConfigUpdateTime(functionId: Int, value: Long) {
        preferenceStore.putLong(buildKey(FUNCTION_CONFIG_UPDATE_TIME_KEY_PREFIX, functionId), value)
    }

    override fun getFunctionConfigUpdateTime(functionId: Int): Long = preferenceStore.getLong(buildKey(FUNCTION_CONFIG_UPDATE_TIME_KEY_PREFIX, functionId), 0L)

    override fun setFunctionConfigLastRequestTime(functionId: Int, value: Long) {
        preferenceStore.putLong(buildKey(FUNCTION_CONFIG_LAST_REQUEST_TIME_KEY_PREFIX, functionId), value)
    }

    override fun getFunctionConfigLastRequestTime(functionId: Int): Long = preferenceStore.getLong(buildKey(FUNCTION_CONFIG_LAST_REQUEST_TIME_KEY_PREFIX, functionId), 0L)

    override fun setFunctionConfigRequestTimes(functionId: Int, value: Int) {
        preferenceStore.putInt(buildKey(FUNCTION_CONFIG_REQUEST_TIMES_KEY_PREFIX, functionId), value)
    }

    override fun getFunctionConfigRequestTimes(functionId: Int): Int = preferenceStore.getInt(buildKey(FUNCTION_CONFIG_REQUEST_TIMES_KEY_PREFIX, functionId), 0)

    override fun setFunctionConfigErrorCode(functionId: Int, value: Int) {
        preferenceStore.putInt(buildKey(FUNCTION_CONFIG_ERROR_CODE_KEY_PREFIX, functionId), value)
    }

    override fun getFunctionConfigErrorCode(functionId: Int): Int = preferenceStore.getInt(buildKey(FUNCTION_CONFIG_ERROR_CODE_KEY_PREFIX, functionId), 0)

    override fun setFunctionConfigUpdateServerTimestamp(functionId: Int, value: Long) {
        preferenceStore.putLong(buildKey(FUNCTION_CONFIG_UPDATE_SERVER_TIMESTAMP_KEY_PREFIX, functionId), value)
    }

    override fun getFunctionConfigUpdateServerTimestamp(functionId: Int): Long = preferenceStore.getLong(buildKey(FUNCTION_CONFIG_UPDATE_SERVER_TIMESTAMP_KEY_PREFIX, functionId), 0)

    override fun setFunctionConfigVersionTimestamp(functionId: Int, value: Long) {
        preferenceStore.putLong(buildKey(FUNCTION_CONFIG_VERSION_TIMESTAMP_KEY_PREFIX, functionId), value)
    }

    override fun getFunctionConfigVersionTimestamp(functionId: Int): Long = preferenceStore.getLong(buildKey(FUNCTION_CONFIG_VERSION_TIMESTAMP_KEY_PREFIX, functionId), 0)

    override fun setFunctionConfigConfigTimestamp(functionId: Int, value: Long) {
        preferenceStore.putLong(buildKey(FUNCTION_CONFIG_CONFIG_TIMESTAMP_KEY_PREFIX, functionId), value)
    }

    override fun getFunctionConfigConfigTimestamp(functionId: Int): Long = preferenceStore.getLong(buildKey(FUNCTION_CONFIG_CONFIG_TIMESTAMP_KEY_PREFIX, functionId), 0)

    /**
     * The material timestamps follow the same per-id scheme as the function ones but use separate
     * prefixes, so a material and a function with the same id do not collide.
     */
    override fun setMaterialConfigUpdateServerTimestamp(materialId: Int, value: Long) {
        preferenceStore.putLong(buildKey(MATERIAL_CONFIG_UPDATE_SERVER_TIMESTAMP_KEY_PREFIX, materialId), value)
    }

    override fun getMaterialConfigUpdateServerTimestamp(materialId: Int): Long = preferenceStore.getLong(buildKey(MATERIAL_CONFIG_UPDATE_SERVER_TIMESTAMP_KEY_PREFIX, materialId), 0)

    override fun setMaterialConfigVersionTimestamp(materialId: Int, value: Long) {
        preferenceStore.putLong(buildKey(MATERIAL_CONFIG_VERSION_TIMESTAMP_KEY_PREFIX, materialId), value)
    }

    override fun getMaterialConfigVersionTimestamp(materialId: Int): Long = preferenceStore.getLong(buildKey(MATERIAL_CONFIG_VERSION_TIMESTAMP_KEY_PREFIX, materialId), 0)

    override fun setMaterialConfigConfigTimestamp(materialId: Int, value: Long) {
        preferenceStore.putLong(buildKey(MATERIAL_CONFIG_CONFIG_TIMESTAMP_KEY_PREFIX, materialId), value)
    }

    override fun getMaterialConfigConfigTimestamp(materialId: Int): Long = preferenceStore.getLong(buildKey(MATERIAL_CONFIG_CONFIG_TIMESTAMP_KEY_PREFIX, materialId), 0)

    /**
     * Like function configs, the id is appended directly to the prefix with no separator.
     */
    override fun setAutoCacheRecord(functionId: Int, value: String) {
        preferenceStore.putString(AUTO_CACHE_RECORD_KEY_PREFIX + functionId, value)
    }

    override fun getAutoCacheRecord(functionId: Int): String? = preferenceStore.getString(AUTO_CACHE_RECORD_KEY_PREFIX + functionId, null)

    override fun setArmadaVersionCode(value: Int) {
        preferenceStore.putInt(ARMADA_VERSION_CODE_KEY, value)
    }

    /**
     * Removes every stored key that starts with the material config prefix.
     */
    override fun clearArmadaConfig() {
        // Works through ArmadaManager's host context instead of preferenceStore. If that context
        // is null, the safe calls skip the whole block and nothing is removed.
        ArmadaManager.sHostContext?.getSharedPreferences(StringFog.decrypt(""), Context.MODE_PRIVATE)?.apply {
            try {
                // Matching keys go into removeKeys first and are deleted afterwards through a
                // single editor. The map being scanned is therefore not changed during the loop,
                // and one apply writes all the removals together.
                val keys = all.keys
                val removeKeys = HashSet<String>()

                keys.forEach { key ->
                    if (key.startsWith(MATERIAL_CONFIG_KEY_PREFIX)) {
                        removeKeys.add(key)
                    }
                }
                val edit = edit()
                removeKeys.forEach { key ->
                    edit.remove(key)
                }
                // SharedPreferences.apply updates the in-memory preferences at once and writes to
                // disk in the background, so a read from the same preferences right after this
                // call no longer sees the removed keys.
                edit.apply()
            } catch (e: Exception) {
                // The exception is printed and swallowed, so the caller gets no signal. If it is
                // thrown before apply, every key stays in place, because removals only take effect
                // when the editor is applied.
                e.printStackTrace()
            }
        }
    }

    /**
     * Stored as an opaque string under one fixed key; saveMaterialLife replaces the whole value
     * each time.
     */
    override fun readMaterialLife(): String? = preferenceStore.getString(MATERIAL_LIFE_KEY, null)

    override fun saveMaterialLife(value: String) {
        preferenceStore.putString(MATERIAL_LIFE_KEY, value)
    }

    /**
     * setAliveTime and getLastAliveTime share ALIVE_TIME_KEY, so the getter returns whatever the
     * latest setAliveTime stored, or 0L if none.
     */
    override fun setAliveTime(value: Long) {
        preferenceStore.putLong(ALIVE_TIME_KEY, value)
    }

    override fun getLastAliveTime(): Long = preferenceStore.getLong(ALIVE_TIME_KEY, 0L)

    /**
     * The platform string becomes part of the key through buildKey, so two different platform
     * names never share an entry.
     */
    override fun setLastRequestTime(platform: String, value: Long) {
        preferenceStore.putLong(buildKey(LAST_REQUEST_TIME_KEY_PREFIX, platform), value)
    }

    override fun getLastRequestTime(platform: String): Long = preferenceStore.getLong(buildKey(LAST_REQUEST_TIME_KEY_PREFIX, platform), 0L)

    override fun setPlatformRequests(platform: String, value: String) {
        preferenceStore.putString(buildKey(PLATFORM_REQUESTS_KEY_PREFIX, platform), value)
    }

    /**
     * Passes an empty string as the default instead of null, unlike the other string getters, so
     * callers should test for empty as well as null.
     */
    override fun getPlatformRequests(platform: String): String? = preferenceStore.getString(buildKey(PLATFORM_REQUESTS_KEY_PREFIX, platform), "")

    override fun setPolicy(value: String) {
        preferenceStore.putString(POLICY_KEY, value)
    }

    /**
     * Uses the same empty-string default as getPlatformRequests.
     */
    override fun getPolicy(): String? = preferenceStore.getString(POLICY_KEY, "")

    override fun setPolicyUpdateTime(value: Long) {
        preferenceStore.putLong(POLICY_UPDATE_TIME_KEY, value)
    }

    override fun getPolicyUpdateTime(): Long = preferenceStore.getLong(POLICY_UPDATE_TIME_KEY, 0L)

    // Appends each argument to the base key, each after a separator.
    private fun buildKey(base: String, vararg args: Any): String {
        // With no extra arguments the loop adds nothing and base is returned as is.
        var key = base
        args.forEach {
            // Each argument adds the separator, then its toString(). With separator S, buildKey(B,
            // 3, "a") returns B + S + "3" + S + "a", and buildKey(B, 7) returns B + S + "7".
            key += StringFog.decrypt("") + it.toString()
        }
        return key
    }
}

/*
 * Stores test overrides set through the ITestArmadaConfig setters and returns them through getters
 * read when spaces load. Per-space settings live in concurrent maps and key sets indexed by space
 * id. A space with no entry falls back to defaults: no groups and serial load, auto cache and
 * image preload all off. Placements fall back the same way for a type name with no entry. Groups
 * build up per space in call order, and nothing here removes them. Visible elements start as every
 * MtrVElm value.
 */
package com.gardavio.android.armada.utility

import com.gardavio.android.armada.api.ITestArmadaConfig
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.api.TestAutoCacheConfig
import java.util.concurrent.ConcurrentHashMap

/**
 * The test settings of armada ([ITestArmadaConfig]); while the config update is skipped, the spaces
 * load the test groups instead of the server's config.
 */
object TestArmadaConfig : ITestArmadaConfig {

    /** One group of loader types of a space, as a test sets it. */
    class Group(
        private val types: Array<String>,
        private val ecpms: DoubleArray?,
        private val timeout: Int,
        private val followPriority: Boolean,
        private val autoRefill: Boolean,
        private val backup: Boolean
    ) {
        /**
         * Read-only accessors: a Group's fields cannot be reassigned after addGroup builds it.
         */
        fun getTypes(): Array<String>? = types
        fun getEcpms(): DoubleArray? = ecpms
        fun getTimeout(): Int = timeout
        fun getFollowPriority(): Boolean = followPriority
        fun getAutoRefill(): Boolean = autoRefill
        fun isBackup(): Boolean = backup
    }

    private var skipConfig = false
    private var headBidding = false
    /**
     * Each space's list keeps its groups in the order addGroup added them.
     */
    private val groups = ConcurrentHashMap<Int, MutableList<Group>>()
    private val placements = ConcurrentHashMap<String, String>()
    private val autoCacheConfigs = ConcurrentHashMap<Int, TestAutoCacheConfig>()
    /**
     * Being in one of these sets is the flag itself: present means enabled, absent means off.
     */
    private val autoCacheSpaces = ConcurrentHashMap.newKeySet<Int>()
    private val serialLoadSpaces = ConcurrentHashMap.newKeySet<Int>()
    private val imagePreloadSpaces = ConcurrentHashMap.newKeySet<Int>()
    private var visibleElements: List<MtrVElm> = MtrVElm.values().toList()

    val instance: TestArmadaConfig
        get() = this

    /** Whether the test settings replace the server's config. */
    fun isConfigUpdatingSkipped(): Boolean = skipConfig

    /**
     * Returns null, not an empty list, for a space with no groups. It gives back the stored list,
     * so later addGroup calls show through.
     */
    fun getTestGroups(space: Int): List<Group>? = groups[space]

    fun getTestPlacement(type: String): String? = placements[type]

    fun isHeadBiddingEnabled(): Boolean = headBidding

    fun getAutoCacheConfigs(): Map<Int, TestAutoCacheConfig> = autoCacheConfigs

    /**
     * Becomes true as soon as any space has auto cache enabled. The map of configs does not affect
     * it.
     */
    fun isAutoCacheTestEnabled(): Boolean = autoCacheSpaces.isNotEmpty()

    fun isSerialLoad(space: Int): Boolean = serialLoadSpaces.contains(space)

    fun getVisibleElements(): List<MtrVElm> = visibleElements

    /** Whether images of the space's materials are loaded ahead. */
    fun isImagePreloadEnabled(space: Int): Boolean = imagePreloadSpaces.contains(space)

    override fun setAutoCacheConfig(space: Int, config: TestAutoCacheConfig) {
        autoCacheConfigs[space] = config
    }

    override fun setSerialLoad(space: Int, serialLoad: Boolean) {
        // Disabling removes the space, and removing a space that is not there does nothing.
        if (serialLoad) serialLoadSpaces.add(space) else serialLoadSpaces.remove(space)
    }

    override fun enableAutoCache(space: Int, enable: Boolean) {
        if (enable) autoCacheSpaces.add(space) else autoCacheSpaces.remove(space)
    }

    override fun enableHeadBidding(enable: Boolean) {
        headBidding = enable
    }

    override fun skipConfigUpdating(skip: Boolean) {
        skipConfig = skip
    }

    override fun enableImagePreload(space: Int, enable: Boolean) {
        if (enable) imagePreloadSpaces.add(space) else imagePreloadSpaces.remove(space)
    }

    override fun setDefaultPlacement(typeName: String, placement: String) {
        placements[typeName] = placement
    }

    override fun addGroup(
        space: Int, types: Array<String>, ecpms: DoubleArray, timeout: Int,
        followPriority: Boolean, autoRefill: Boolean, backup: Boolean
    ) {
        // getOrPut creates the space's list on first use, so the first call for space 5 makes a
        // one-element list and later calls append to it.
        groups.getOrPut(space) { ArrayList() }
            .add(Group(types, ecpms, timeout, followPriority, autoRefill, backup))
    }

    /**
     * Restores every visible element, the same as the starting value.
     */
    override fun supportMultiClickRegion() {
        visibleElements = MtrVElm.values().toList()
    }

    override fun supportMultiClickRegion(elements: List<MtrVElm>) {
        // Copies the caller's list, so later changes to that list do not alter the setting.
        visibleElements = ArrayList(elements)
    }
}

/*
 * Implements the armada manager interface without loading or showing any material. Setup calls are
 * written into shared collections on Fluyt: sources, clickable views, switch listeners, auto-cache
 * spaces, pending requests and popup templates. Apart from isInternalSpace, each fetch and each
 * status, error or timestamp query returns a fixed null, false, zero or N answer. setInternalSpace
 * and isInternalSpace are the only methods here that read those collections back, by scanning
 * mSourceInfoList, so a space must be created before it can be marked internal. Function config
 * objects are throwaway builders that accept any chain of settings and keep none of them.
 */
package com.android.fluyt.sdk

import com.gardavio.android.armada.api.ChPlm
import com.gardavio.android.armada.api.IAppActivityCallback
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IFunctionConfig
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.INotificationMaterial
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.ISwitchListener
import com.gardavio.android.armada.api.ISwitchReferrerListener
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.api.StrS

/**
 * Holds no state of its own: all recorded data lives in Fluyt, so separate instances write into
 * the same collections.
 */
class EmptyArmadaManager : IArmadaManager {

    /**
     * Records an embedded source tagged with sourceType 1 and leaves size at whatever
     * ArmadaSourceInfo starts with. Calling it twice for the same space appends a second entry
     * rather than replacing the first.
     */
    override fun createEmbeddedSource(space: Int, count: Int) {
        val info = ArmadaSourceInfo()
        info.space = space
        info.count = count
        info.sourceType = 1
        Fluyt.mSourceInfoList.add(info)
    }

    /**
     * Works like the two-argument form but also stores size, which may be null.
     */
    override fun createEmbeddedSource(space: Int, count: Int, size: StrS?) {
        val info = ArmadaSourceInfo()
        info.space = space
        info.count = count
        info.size = size
        info.sourceType = 1
        Fluyt.mSourceInfoList.add(info)
    }

    /**
     * Popup sources are tagged with sourceType 2 and carry no count.
     */
    override fun createPopupSource(space: Int) {
        val info = ArmadaSourceInfo()
        info.space = space
        info.sourceType = 2
        Fluyt.mSourceInfoList.add(info)
    }

    /**
     * Adds the optional size to a popup entry, storing a null size as given.
     */
    override fun createPopupSource(space: Int, size: StrS?) {
        val info = ArmadaSourceInfo()
        info.space = space
        info.size = size
        info.sourceType = 2
        Fluyt.mSourceInfoList.add(info)
    }

    /**
     * Strip sources use sourceType 3 and record only the space.
     */
    override fun createStripSource(space: Int) {
        val info = ArmadaSourceInfo()
        info.space = space
        info.sourceType = 3
        Fluyt.mSourceInfoList.add(info)
    }

    /**
     * Incentive sources use sourceType 4, so the creators in this class write only the tags 1 to
     * 4.
     */
    override fun createIncentiveSource(space: Int) {
        val info = ArmadaSourceInfo()
        info.space = space
        info.sourceType = 4
        Fluyt.mSourceInfoList.add(info)
    }

    /**
     * Unlike the other creators, this one records nothing, so a space created only through it has
     * no entry for setInternalSpace to mark.
     */
    override fun createNotificationSource(space: Int) {}

    /**
     * The fetch methods return null for any space and count, so callers must handle the
     * no-material case.
     */
    override fun fetchEmbeddedMaterial(space: Int): List<IEmbeddedMaterial>? {
        return null
    }

    override fun fetchEmbeddedMaterial(space: Int, count: Int): List<IEmbeddedMaterial>? {
        return null
    }

    override fun fetchPopupMaterial(space: Int): IPopupMaterial? {
        return null
    }

    /**
     * Queues one ArmadaClickInfo per call and leaves loaderType at its default. Repeated calls for
     * the same space add separate entries to mArmadaClickInfoList.
     */
    override fun setClickableView(space: Int, elements: List<MtrVElm>, canClickWholeView: Boolean) {
        val info = ArmadaClickInfo()
        info.adSpace = space
        info.elements = elements
        info.canClickWholeView = canClickWholeView
        Fluyt.mArmadaClickInfoList.add(info)
    }

    /**
     * Identical to the overload above except that it also records loaderType.
     */
    override fun setClickableView(
        space: Int,
        loaderType: String,
        elements: List<MtrVElm>,
        canClickWholeView: Boolean
    ) {
        val info = ArmadaClickInfo()
        info.adSpace = space
        info.loaderType = loaderType
        info.elements = elements
        info.canClickWholeView = canClickWholeView
        Fluyt.mArmadaClickInfoList.add(info)
    }

    /**
     * No material is ever cached or ready here, so this check and hasCache both answer false for
     * any space.
     */
    override fun isShowable(space: Int): Boolean {
        return false
    }

    override fun hasCache(space: Int): Boolean {
        return false
    }

    /**
     * Switch updates do nothing, so the listeners stored by registerSwitchListener are never
     * called back by this class.
     */
    override fun updateSwitches() {}

    override fun forceUpdateSwitches() {}

    /**
     * Stores the listener in Fluyt.mSwitchListeners under the space as key.
     */
    override fun registerSwitchListener(space: Int, listener: ISwitchListener) {
        Fluyt.mSwitchListeners.put(space, listener)
    }

    /**
     * Removes by space alone, dropping whatever listener is stored under that key.
     */
    override fun unregisterSwitchListener(space: Int) {
        Fluyt.mSwitchListeners.remove(space)
    }

    /**
     * Marks only the first entry in mSourceInfoList whose space matches, because the return inside
     * the inline forEach exits the whole method. For example, if createPopupSource(5) and then
     * createStripSource(5) ran, setInternalSpace(5, true) changes only the popup entry. With no
     * matching entry the call has no effect.
     */
    override fun setInternalSpace(space: Int, isInternal: Boolean) {
        Fluyt.mSourceInfoList.forEach {
            if (it.space == space) {
                it.internal = isInternal
                return
            }
        }
    }

    /**
     * Reads the flag from the same first matching entry that setInternalSpace writes, so the two
     * methods stay consistent with each other.
     */
    override fun isInternalSpace(space: Int): Boolean {
        Fluyt.mSourceInfoList.forEach {
            if (it.space == space) {
                return it.internal
            }
        }
        // Reached only when no recorded source has this space.
        return false
    }

    /**
     * Returns null for any key, and depositMaterial discards what it is given, so nothing
     * deposited can be withdrawn.
     */
    override fun withDrawMaterial(key: Long): IMaterial? {
        return null
    }

    override fun recordShouldShow(space: Int) {}

    override fun isPopupShowing(): Boolean {
        return false
    }

    override fun pendStartPopupActivity(space: Int, needIt: Boolean) {}

    /**
     * Only hands the space to Fluyt; no caching happens in this class.
     */
    override fun startAutoCache(space: Int) {
        Fluyt.addAutoCacheSpace(space)
    }

    override fun stopAutoCache(space: Int) {
        Fluyt.removeAutoCacheSpace(space)
    }

    /**
     * A null callback is not stored, so an earlier callback for the space stays in
     * mPendingRequests, while the interrupt time is always written. This overload records 0L.
     */
    override fun requestMaterial(space: Int, callBack: LoadMaterialCallBack?) {
        callBack?.let { Fluyt.mPendingRequests.put(space, it) }
        Fluyt.mInterruptTimes.put(space, 0L)
    }

    /**
     * Stores the caller's interruptTime. For example, requestMaterial(3, cb, 1500L) puts cb under
     * key 3 in mPendingRequests and 1500 under key 3 in mInterruptTimes.
     */
    override fun requestMaterial(space: Int, callBack: LoadMaterialCallBack?, interruptTime: Long) {
        callBack?.let { Fluyt.mPendingRequests.put(space, it) }
        Fluyt.mInterruptTimes.put(space, interruptTime)
    }

    /**
     * The request type and params are accepted but not stored: only the callback and an interrupt
     * time of 0L are recorded.
     */
    override fun requestMaterial(
        space: Int,
        callBack: LoadMaterialCallBack?,
        type: MtrRqTp,
        params: Map<String, Any>?
    ) {
        callBack?.let { Fluyt.mPendingRequests.put(space, it) }
        Fluyt.mInterruptTimes.put(space, 0L)
    }

    /**
     * Records the callback and interruptTime like the three-argument form and ignores type and
     * params.
     */
    override fun requestMaterial(
        space: Int,
        callBack: LoadMaterialCallBack?,
        interruptTime: Long,
        type: MtrRqTp,
        params: Map<String, Any>?
    ) {
        callBack?.let { Fluyt.mPendingRequests.put(space, it) }
        Fluyt.mInterruptTimes.put(space, interruptTime)
    }

    /**
     * Does not clear mPendingRequests or mInterruptTimes, so entries written by requestMaterial
     * stay in place after this call.
     */
    override fun finishRequest(space: Int) {}

    override fun needPendStartPopupActivity(space: Int): Boolean {
        return false
    }

    /**
     * Every config timestamp and error code below is zero, since no configuration is ever loaded
     * here.
     */
    override fun getSwitchConfigVersionTimestamp(): Long {
        return 0
    }

    override fun getArmadaConfigVersionTimestamp(space: Int): Long {
        return 0
    }

    override fun getFunctionConfigVersionTimestamp(space: Int): Long {
        return 0
    }

    override fun onSwitchUpdateEvent() {}

    override fun fetchNotificationMaterial(space: Int): INotificationMaterial? {
        return null
    }

    override fun setLauncherActivity(launcherActivity: String) {}

    override fun setLauncherSessionOrigin(origin: String) {}

    override fun getMaterialConfigErrorCode(space: Int): Int {
        return 0
    }

    override fun getSwitchConfigErrorCode(space: Int): Int {
        return 0
    }

    override fun fetchStripMaterial(space: Int): IStripMaterial? {
        return null
    }

    override fun fetchIncentiveMaterial(space: Int): IIncentiveMaterial? {
        return null
    }

    /**
     * Reports MtrErCd.N for every space instead of a code derived from a request.
     */
    override fun getMaterialErrorCode(space: Int): MtrErCd {
        return MtrErCd.N
    }

    override fun depositMaterial(key: Long, material: IMaterial) {}

    /**
     * Choice placement and the SSP report calls that follow are accepted and dropped.
     */
    override fun setChoicePlacement(space: Int, choicePlacement: ChPlm) {}

    override fun sendSSPRequest(space: Int, errorCode: Int, searchId: String, creativeId: String?) {}

    override fun sendSSPFill(space: Int, errorCode: Int, searchId: String, creativeId: String?) {}

    override fun sendSSPEd(space: Int, errorCode: Int, searchId: String, creativeId: String) {}

    override fun sendSSPClick(space: Int, errorCode: Int, searchId: String, creativeId: String) {}

    /**
     * Returns a new anonymous IFunctionConfig on every call and ignores space. Each setter returns
     * that same object, so a chain such as
     * updateFunctionConfig(1).enableAutoCache(true).requestInterval(5000L) completes but stores
     * nothing.
     */
    override fun updateFunctionConfig(space: Int): IFunctionConfig {
        return object : IFunctionConfig {
            override fun enableAutoCache(h: Boolean): IFunctionConfig {
                return this
            }

            override fun enableImagePreload(p: Boolean): IFunctionConfig {
                return this
            }

            override fun enableAutoPullUp(a: Boolean): IFunctionConfig {
                return this
            }

            override fun allowAutoPullUpInterval(interval: Long): IFunctionConfig {
                return this
            }

            override fun allowAdClick(e: Boolean): IFunctionConfig {
                return this
            }

            override fun allowAutoClickAd(e: Boolean): IFunctionConfig {
                return this
            }

            override fun setIAppActivityCallback(callback: IAppActivityCallback?): IFunctionConfig {
                return this
            }

            override fun configFirstShowDelayMs(n: Int): IFunctionConfig {
                return this
            }

            override fun configPopupLives(times: Int): IFunctionConfig {
                return this
            }

            override fun configAppOpenCd(cooling: Long): IFunctionConfig {
                return this
            }

            override fun configPopupHitRate(per: Int): IFunctionConfig {
                return this
            }

            override fun setRatio(r: Float): IFunctionConfig {
                return this
            }

            override fun embeddedPredicateByAppLife(pd: Boolean): IFunctionConfig {
                return this
            }

            override fun enableAutoSwitch(a: Boolean): IFunctionConfig {
                return this
            }

            override fun forbidLoadingSwitchConfig(noLoad: Boolean): IFunctionConfig {
                return this
            }

            override fun appLifeTimeInterval(interval: Long): IFunctionConfig {
                return this
            }

            override fun firstRequestInterval(interval: Long): IFunctionConfig {
                return this
            }

            override fun requestInterval(interval: Long): IFunctionConfig {
                return this
            }

            override fun enableLoadFail(a: Boolean): IFunctionConfig {
                return this
            }

            override fun loadFailInterval(interval: Long): IFunctionConfig {
                return this
            }

            override fun backupLoadFailInterval(interval: Long): IFunctionConfig {
                return this
            }

            override fun adFillInterval(interval: Long): IFunctionConfig {
                return this
            }

            override fun backupAdFillInterval(interval: Long): IFunctionConfig {
                return this
            }

            override fun enableAdClickReset(click: Boolean): IFunctionConfig {
                return this
            }

            override fun supportPermissionCheck(p: Boolean): IFunctionConfig {
                return this
            }

            override fun limitRequestInterval(interval: Long): IFunctionConfig {
                return this
            }

            override fun supportPopupController(p: Boolean): IFunctionConfig {
                return this
            }

            override fun supportPopupInterception(p: Boolean): IFunctionConfig {
                return this
            }

            override fun setPopupCdTime(cd: Int): IFunctionConfig {
                return this
            }

            override fun supportImmediateCacheAfterClick(e: Boolean): IFunctionConfig {
                return this
            }

            override fun setStatusBarAndNavigationBarColor(colorResId: Int): IFunctionConfig {
                return this
            }

            override fun popQueue(isOpen: Boolean): IFunctionConfig {
                return this
            }

            override fun allowMixSourceTypes(mix: Boolean): IFunctionConfig {
                return this
            }

            /**
             * addFunction and removeFunction return Unit, so a builder chain must end at either of
             * them.
             */
            override fun addFunction(e: Boolean) {}

            override fun firstPopForbidden(f: Boolean): IFunctionConfig {
                return this
            }

            override fun removeFunction(e: Boolean) {}

            override fun asNewPopupSelector(eligible: Boolean): IFunctionConfig {
                return this
            }

            override fun enableInternalSwitchConfig(e: Boolean): IFunctionConfig {
                return this
            }

            override fun shakePreference(e: Boolean): IFunctionConfig {
                return this
            }
        }
    }

    /**
     * Builds another fresh no-op config, so it does not reflect anything passed to
     * updateFunctionConfig, and two calls for the same space return distinct objects.
     */
    override fun getCurrentFunctionConfig(space: Int): IFunctionConfig {
        return object : IFunctionConfig {
            override fun enableAutoCache(h: Boolean): IFunctionConfig {
                return this
            }

            override fun enableImagePreload(p: Boolean): IFunctionConfig {
                return this
            }

            override fun enableAutoPullUp(a: Boolean): IFunctionConfig {
                return this
            }

            override fun allowAutoPullUpInterval(interval: Long): IFunctionConfig {
                return this
            }

            override fun allowAdClick(e: Boolean): IFunctionConfig {
                return this
            }

            override fun allowAutoClickAd(e: Boolean): IFunctionConfig {
                return this
            }

            override fun setIAppActivityCallback(callback: IAppActivityCallback?): IFunctionConfig {
                return this
            }

            override fun configFirstShowDelayMs(n: Int): IFunctionConfig {
                return this
            }

            override fun configPopupLives(times: Int): IFunctionConfig {
                return this
            }

            override fun configAppOpenCd(cooling: Long): IFunctionConfig {
                return this
            }

            override fun configPopupHitRate(per: Int): IFunctionConfig {
                return this
            }

            override fun setRatio(r: Float): IFunctionConfig {
                return this
            }

            override fun embeddedPredicateByAppLife(pd: Boolean): IFunctionConfig {
                return this
            }

            override fun enableAutoSwitch(a: Boolean): IFunctionConfig {
                return this
            }

            override fun forbidLoadingSwitchConfig(noLoad: Boolean): IFunctionConfig {
                return this
            }

            override fun appLifeTimeInterval(interval: Long): IFunctionConfig {
                return this
            }

            override fun firstRequestInterval(interval: Long): IFunctionConfig {
                return this
            }

            override fun requestInterval(interval: Long): IFunctionConfig {
                return this
            }

            override fun enableLoadFail(a: Boolean): IFunctionConfig {
                return this
            }

            override fun loadFailInterval(interval: Long): IFunctionConfig {
                return this
            }

            override fun backupLoadFailInterval(interval: Long): IFunctionConfig {
                return this
            }

            override fun adFillInterval(interval: Long): IFunctionConfig {
                return this
            }

            override fun backupAdFillInterval(interval: Long): IFunctionConfig {
                return this
            }

            override fun enableAdClickReset(click: Boolean): IFunctionConfig {
                return this
            }

            override fun supportPermissionCheck(p: Boolean): IFunctionConfig {
                return this
            }

            override fun limitRequestInterval(interval: Long): IFunctionConfig {
                return this
            }

            override fun supportPopupController(p: Boolean): IFunctionConfig {
                return this
            }

            override fun supportPopupInterception(p: Boolean): IFunctionConfig {
                return this
            }

            override fun setPopupCdTime(cd: Int): IFunctionConfig {
                return this
            }

            override fun supportImmediateCacheAfterClick(e: Boolean): IFunctionConfig {
                return this
            }

            override fun setStatusBarAndNavigationBarColor(colorResId: Int): IFunctionConfig {
                return this
            }

            override fun popQueue(isOpen: Boolean): IFunctionConfig {
                return this
            }

            override fun allowMixSourceTypes(mix: Boolean): IFunctionConfig {
                return this
            }

            /**
             * Like its twin in updateFunctionConfig, this ends a chain because it returns nothing.
             */
            override fun addFunction(e: Boolean) {}

            override fun firstPopForbidden(f: Boolean): IFunctionConfig {
                return this
            }

            override fun removeFunction(e: Boolean) {}

            override fun asNewPopupSelector(eligible: Boolean): IFunctionConfig {
                return this
            }

            override fun enableInternalSwitchConfig(e: Boolean): IFunctionConfig {
                return this
            }

            override fun shakePreference(e: Boolean): IFunctionConfig {
                return this
            }
        }
    }

    /**
     * Referrer listeners are neither stored nor removed, so adding one has no lasting effect.
     */
    override fun addSwitchReferrerListener(listener: ISwitchReferrerListener) {
    }

    override fun removeSwitchReferrerListener(listener: ISwitchReferrerListener) {
    }

    override fun forbidFunctionForMemory(): Boolean {
        return false
    }

    override fun setBackupFunctionConfig(space: Int, config: String) {
    }

    /**
     * Ignores defaultValue and answers false for every space.
     */
    override fun isFunctionEnabled(space: Int, defaultValue: Boolean): Boolean {
        return false
    }

    /**
     * No search id is tracked, so every space gets the same constant result.
     */
    override fun getSearchId(space: Int): String {
        return ""
    }

    /**
     * Stores the template in Fluyt.mPopUpTemplates under the space key; it is the only popup
     * setting this class keeps.
     */
    override fun setPopUpTemplate(
        space: Int,
        template: String
    ) {
        Fluyt.mPopUpTemplates.put(space, template)
    }

    /**
     * App config spaces, apps config and request params are all discarded, so getAppsConfig
     * returns null even after setAppsConfig.
     */
    override fun setAppConfigSpaces(spaces: MutableList<Int>) {
    }

    override fun setAppsConfig(config: String) {
    }

    override fun getAppsConfig(space: Int): String? {
        return null
    }

    override fun addRequestParam(space: Int, params: MutableMap<String, String>) {
    }

    /**
     * Answers false even after setBackupMaterialConfig, which stores nothing.
     */
    override fun hasBackupMaterialConfig(space: Int): Boolean {
        return false
    }

    override fun setBackupMaterialConfig(
        space: Int,
        config: String
    ) {
    }

    /**
     * Block data is accepted and ignored, so the caller's map is left unchanged.
     */
    override fun appendBlockData(data: MutableMap<String, Any>) {
    }

}

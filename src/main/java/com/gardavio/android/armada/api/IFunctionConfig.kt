/*
 * Every member has a default body, so an implementer overrides only the options it supports. The
 * four properties read as null or 0 and drop what is written, and each option method returns the
 * same object unchanged so calls can be chained.
 */
package com.gardavio.android.armada.api

/**
 * The function config of an ad space as the server sent it, and the options a host may set on it.
 */
interface IFunctionConfig {
    /** JSON array of the functions, or null when the server sent none. */
    var functionConfig: String?
        get() = null
        set(value) {}

    /**
     * Like functionConfig, referrer and version read as null and ignore writes unless overridden.
     */
    var referrer: String?
        get() = null
        set(value) {}

    var version: String?
        get() = null
        set(value) {}

    /**
     * Reads 0 unless an implementer overrides it.
     */
    var configErrorCode: Int
        get() = 0
        set(value) {}

    /**
     * Builder style: each call returns this, e.g. config.enableAutoCache(true).allowAdClick(false)
     * works on one object.
     */
    fun enableAutoCache(h: Boolean): IFunctionConfig = this
    fun enableImagePreload(p: Boolean): IFunctionConfig = this
    fun enableAutoPullUp(a: Boolean): IFunctionConfig = this
    /**
     * Interval and cooldown arguments are Long, while configFirstShowDelayMs, configPopupLives,
     * configPopupHitRate and setPopupCdTime take Int.
     */
    fun allowAutoPullUpInterval(interval: Long): IFunctionConfig = this
    fun allowAdClick(e: Boolean): IFunctionConfig = this
    fun allowAutoClickAd(e: Boolean): IFunctionConfig = this
    /**
     * The callback parameter is nullable.
     */
    fun setIAppActivityCallback(callback: IAppActivityCallback?): IFunctionConfig = this
    fun configFirstShowDelayMs(n: Int): IFunctionConfig = this
    fun configPopupLives(times: Int): IFunctionConfig = this
    fun configAppOpenCd(cooling: Long): IFunctionConfig = this
    fun configPopupHitRate(per: Int): IFunctionConfig = this
    fun setRatio(r: Float): IFunctionConfig = this
    fun embeddedPredicateByAppLife(pd: Boolean): IFunctionConfig = this
    fun enableAutoSwitch(a: Boolean): IFunctionConfig = this
    fun forbidLoadingSwitchConfig(noLoad: Boolean): IFunctionConfig = this
    fun appLifeTimeInterval(interval: Long): IFunctionConfig = this
    fun firstRequestInterval(interval: Long): IFunctionConfig = this
    fun requestInterval(interval: Long): IFunctionConfig = this
    fun enableLoadFail(a: Boolean): IFunctionConfig = this
    fun loadFailInterval(interval: Long): IFunctionConfig = this
    fun backupLoadFailInterval(interval: Long): IFunctionConfig = this
    fun adFillInterval(interval: Long): IFunctionConfig = this
    fun backupAdFillInterval(interval: Long): IFunctionConfig = this
    fun enableAdClickReset(click: Boolean): IFunctionConfig = this
    fun supportPermissionCheck(p: Boolean): IFunctionConfig = this
    fun limitRequestInterval(interval: Long): IFunctionConfig = this
    fun supportPopupController(p: Boolean): IFunctionConfig = this
    fun supportPopupInterception(p: Boolean): IFunctionConfig = this
    fun setPopupCdTime(cd: Int): IFunctionConfig = this
    fun supportImmediateCacheAfterClick(e: Boolean): IFunctionConfig = this
    fun setStatusBarAndNavigationBarColor(colorResId: Int): IFunctionConfig = this
    fun popQueue(isOpen: Boolean): IFunctionConfig = this
    fun allowMixSourceTypes(mix: Boolean): IFunctionConfig = this
    /**
     * addFunction and removeFunction return Unit, so unlike their neighbours they end a chain.
     */
    fun addFunction(e: Boolean) {}
    fun firstPopForbidden(f: Boolean): IFunctionConfig = this
    fun removeFunction(e: Boolean) {}
    fun asNewPopupSelector(eligible: Boolean): IFunctionConfig = this
    fun enableInternalSwitchConfig(e: Boolean): IFunctionConfig = this
    fun shakePreference(e: Boolean): IFunctionConfig = this
}

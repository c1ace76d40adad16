/*
 * Drives a popup material through three flows: request only, show only, and show with a load first
 * when nothing is cached. Each flow asks canLoadAd for a status and goes on only when it equals
 * FluytManager.CHECK_SHOW_STATUS_SUCCESS; otherwise it fails requestCallback or showCallback.
 * mPopupMaterial holds at most one fetched material between fetch and show. After a successful
 * show that material moves into shownMaterialList, unless it is embedded or strip, and the field
 * is cleared. setMaterial must be called before any check method, and destroyShownMaterial and
 * destroyCacheMaterial release what is held.
 */
package com.dorvitec.business.func.material

import android.os.SystemClock

import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.utils.ObjectHelper
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

abstract class AbstractWKBaseMaterial : IWKBaseMaterial {

    companion object {
        val MATERIAL_TYPE = StringFog.decrypt("")
        /**
         * Null-tolerant helpers, so every flow can report through a callback that was never set.
         */
        internal fun callSuccessNoNull(callback: SimpleCallback?) {
            callback?.onSuccess()
        }

        internal fun callFailNoNull(callback: SimpleCallback?) {
            callback?.onFail()
        }
    }

    private var mMaterialClickListener: OnMaterialClickListener? = null
    private var mMaterialCloseListener: OnMaterialCloseListener? = null
    /**
     * Start of the current load from SystemClock.elapsedRealtime, read by both load callbacks to
     * compute the duration.
     */
    private var mMaterialRequestTime: Long = 0
    /**
     * Shown popups kept until destroyShownMaterial; embedded and strip materials are never added.
     */
    private val shownMaterialList = ArrayList<IPopupMaterial>()
    /**
     * Set to null after every show attempt, whether it succeeds or fails, and by
     * destroyCacheMaterial.
     */
    private var mPopupMaterial: IPopupMaterial? = null
    /**
     * getDpMap returns this same map when it is set, so entries written by recordShownFailed stay
     * in it.
     */
    protected var mUsageMap: HashMap<String, Any>? = null
    private var requestCallback: SimpleCallback? = null
    private var showCallback: SimpleCallback? = null
    private var material: AccountConfig.MaterialBean? = null

    override fun getMaterial(): AccountConfig.MaterialBean? = material

    override fun setMaterial(material: AccountConfig.MaterialBean?) {
        this.material = material
    }

    fun setRequestCallback(callback: SimpleCallback?) {
        requestCallback = callback
    }

    fun setShowCallback(callback: SimpleCallback?) {
        showCallback = callback
    }

    open fun setDpMap(dpMap: HashMap<String, Any>) {
        this.mUsageMap = dpMap
    }

    /**
     * With no map set, each call returns a new empty map, so writes to it are not kept between
     * calls.
     */
    open fun getDpMap(): HashMap<String, Any> {
        return mUsageMap ?: HashMap()
    }

    /**
     * True when the held material is unexpired; otherwise falls back to fluyt's cache check for
     * the davinciId. With no held material and no MaterialBean the result is false.
     */
    override fun isCacheMaterial(): Boolean {
        var isCache = mPopupMaterial?.isExpired?.not() ?: false
        if (isCache.not()) {
            getMaterial()?.let {
                isCache = wwkk.fluyt().hasCache(it.davinciId)
            }
        }
        return isCache
    }

    /**
     * The material must be set first; its davinciId is the ad space used for both the status check
     * and the request.
     */
    override fun checkAndRequestMaterial() {
        val adSpace = ObjectHelper.requireNonNull(getMaterial(), StringFog.decrypt("")).davinciId
        wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
        val status = canLoadAd()
        if (FluytManager.CHECK_SHOW_STATUS_SUCCESS == status) {
            requestMaterial(adSpace)
        } else {
            callFailNoNull(requestCallback)
        }
    }

    override fun requestMaterial(adSpace: Int) {
        // A cache hit reports success with no load, so mMaterialRequestTime is reset only when a
        // load actually starts.
        if (isCacheMaterial()) {
            wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
            callSuccessNoNull(requestCallback)
        } else {
            mMaterialRequestTime = SystemClock.elapsedRealtime()
            wwkk.fluyt().requestMaterialBySourceName(adSpace, object : LoadMaterialCallBack {
                override fun onFinished() {
                    wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
                    val map = HashMap<String, Any>()
                    // Elapsed milliseconds of the load: a start at 10000 and a finish at 10750
                    // give 750.
                    map[StringFog.decrypt("")] = SystemClock.elapsedRealtime() - mMaterialRequestTime
                    map[StringFog.decrypt("")] = StringFog.decrypt("")
                    wwkk.dp().record(DPConst.MATERIAL_REQUEST_TIME, map.toMutableMap())
                    callSuccessNoNull(requestCallback)
                }

                override fun onFailed() {
                    wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
                    val map = HashMap<String, Any>()
                    map[StringFog.decrypt("")] = SystemClock.elapsedRealtime() - mMaterialRequestTime
                    map[StringFog.decrypt("")] = StringFog.decrypt("")
                    wwkk.dp().record(DPConst.MATERIAL_REQUEST_TIME, map.toMutableMap())
                    callFailNoNull(requestCallback)
                }

            })
        }


    }

    /**
     * recordADFeaturePv runs before the status check, so it is recorded even when the show is
     * refused.
     */
    override fun checkAndShowMaterial() {
        val adSpace = ObjectHelper.requireNonNull(getMaterial(), StringFog.decrypt("")).davinciId
        wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
        wwkk.dp().recordADFeaturePv(adSpace, getDpMap());
        // The MD5 of the token, a fixed string and the current wall-clock millis gives one eventId
        // for this attempt, shared by the should-show, shown, click and close records.
        val eventId = Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
        val status = canLoadAd()
        if (FluytManager.CHECK_SHOW_STATUS_SUCCESS == status) {
            wwkk.dp().recordADShouldShow(adSpace, getDpMap(), eventId)
            showMaterial(adSpace, eventId)
        } else {
            // A refused status is recorded before showCallback fails.
            recordShownFailed(status)
            callFailNoNull(showCallback)
        }
    }

    /**
     * Reads getMaterial() with !!, so the material must be set. Writes the ad space and status
     * into the map from getDpMap before recording.
     */
    private fun recordShownFailed(status: String) {
        val dpMap = getDpMap()
        dpMap[StringFog.decrypt("")] = getMaterial()!!.davinciId
        dpMap[StringFog.decrypt("")] = status
        wwkk.dp().record(DPConst.MATERIAL_SHOW_RESULT, dpMap)
    }

    /**
     * Same gate as checkAndShowMaterial, but it loads first when isCacheMaterial is false; a
     * refused status here fails showCallback without calling recordShownFailed.
     */
    override fun checkAndShowMaterialAutoRequest() {
        val adSpace = ObjectHelper.requireNonNull(getMaterial(), StringFog.decrypt("")).davinciId
        wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
        wwkk.dp().recordADFeaturePv(adSpace, getDpMap());
        val eventId = Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
        val status = canLoadAd()
        if (FluytManager.CHECK_SHOW_STATUS_SUCCESS == status) {
            wwkk.dp().recordADShouldShow(adSpace, getDpMap(), eventId)
            if (isCacheMaterial()) {
                showMaterial(adSpace, eventId)
            } else {
                // Only a finished load leads to showMaterial; a failed load just fails
                // showCallback, reusing the eventId made above.
                wwkk.fluyt().requestMaterialBySourceName(adSpace, object : LoadMaterialCallBack {
                    override fun onFinished() {
                        wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
                        showMaterial(adSpace, eventId)
                    }

                    override fun onFailed() {
                        wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
                        callFailNoNull(showCallback)
                    }

                })
            }
        } else {
            callFailNoNull(showCallback)
        }

    }

    override fun showMaterial(adSpace: Int, eventId: String?) {
        wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
        // Fetches when no material is held or the held one is expired, since isExpired != false is
        // true for both null and true; an expired one is destroyed first.
        if (mPopupMaterial?.isExpired != false){
            if (mPopupMaterial?.isExpired == true) {
                mPopupMaterial!!.destroy()
                mPopupMaterial = null
            }
            wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
            mPopupMaterial = wwkk.fluyt().fetchPopupMaterial(adSpace)
        }
        // A null or expired result from fetchPopupMaterial falls to the failure branch.
        if (mPopupMaterial?.isExpired == false) {
            val realMaterial = mPopupMaterial!!
            onStartShowMaterial(realMaterial)
            // The listeners capture adSpace and eventId, so the click and close records share this
            // show's id.
            realMaterial.setOnMaterialClickListener {
                wwkk.dp().recordADClick(adSpace, getDpMap(), eventId)
                mMaterialClickListener?.onMaterialClick()
            }
            realMaterial.setOnMaterialCloseListener {
                wwkk.dp().recordADClose(adSpace, getDpMap(), eventId)
                mMaterialCloseListener?.onMaterialClose()
            }
            mPopupMaterial!!.showAsPopup()
            wwkk.dp().recordADShown(adSpace, getDpMap(), eventId)
            // showCallback succeeds only after showAsPopup and recordADShown, and onShowMaterial
            // runs after it.
            callSuccessNoNull(showCallback)
            onShowMaterial(realMaterial);
            // Embedded and strip materials are not kept for later destruction
            if (mPopupMaterial !is IEmbeddedMaterial && mPopupMaterial !is IStripMaterial) {
                shownMaterialList.add(mPopupMaterial!!)
            }
            // Cleared so the next show fetches a fresh material; when added above, the shown one
            // is now held by shownMaterialList.
            mPopupMaterial = null
            wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
        } else {
            wwkk.log(TAG(), StringFog.decrypt("") + adSpace + StringFog.decrypt(""))
            if (mPopupMaterial == null) {
                recordShownFailed(StringFog.decrypt(""))
            } else {
                recordShownFailed(StringFog.decrypt(""))
            }
            // Any material still held here is expired, so it is destroyed before the field is
            // cleared.
            mPopupMaterial?.destroy()
            mPopupMaterial = null
            callFailNoNull(showCallback)
        }

    }

    /**
     * The check methods compare only this string against CHECK_SHOW_STATUS_SUCCESS; any other
     * value refuses the flow.
     */
    override fun canLoadAd(): String {
      return wwkk.fluyt().checkCanLoadWithReason()
    }

    /**
     * Returns the list itself, not a copy, so later shows and destroyShownMaterial change what
     * callers see.
     */
    fun getShownMaterialList(): List<IPopupMaterial> = shownMaterialList

    /**
     * Empty by default; runs after the show is reported, with the material that was just shown.
     */
    protected open fun onShowMaterial(material:IPopupMaterial){

    }

    protected fun onStartShowMaterial(material:IPopupMaterial){

    }

    interface SimpleCallback {
        fun onSuccess()
        fun onFail()
    }

    fun setClickListener(listener: OnMaterialClickListener?) {
        mMaterialClickListener = listener
    }

    fun setCloseListener(listener: OnMaterialCloseListener?) {
        mMaterialCloseListener = listener
    }

    /**
     * Copies and clears the list before destroying, so it ends up empty even if a destroy throws;
     * each exception is printed and the loop goes on.
     */
    fun destroyShownMaterial() {
        val tempList = ArrayList<IPopupMaterial>(shownMaterialList)
        shownMaterialList.clear()
        if (tempList.isNotEmpty()) {
            for (material in tempList) {
                try {
                    material.destroy()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * If destroy throws, the assignment to null is skipped and the material stays held.
     */
    fun destroyCacheMaterial() {
        if (mPopupMaterial != null) {
            try {
                mPopupMaterial!!.destroy()
                mPopupMaterial = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Uses the runtime class name, so log tags name the concrete subclass.
     */
    fun TAG(): String {
        return this.javaClass.simpleName
    }

}

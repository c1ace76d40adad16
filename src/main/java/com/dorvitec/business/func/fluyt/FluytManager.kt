/*
 * Declares the app's whole surface for ad materials, each named by an integer material id: looking
 * up the account's beans and configs, checking whether loading may start, requesting and caching,
 * fetching either synchronously with a nullable result or through a typed callback, and showing
 * the four material kinds. Most show methods come as overload ladders that add a click listener, a
 * fetch callback and a useRecord flag one at a time. The companion's strings are the reasons that
 * the placements' canLoadAd answers with.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.view.ViewGroup
import com.dorvitec.business.base.AccountConfig
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.compat.ArmadaViewCompat

/**
 * The app's ad spaces (materials) over Fluyt and armada: sources for the spaces of the account,
 * fetching, requesting and showing popup, embedded, strip and incentive materials.
 */
interface FluytManager {

    /**
     * These are plain strings, so a reason is checked by equality, as
     * ExitMaterial.recordFeaturePvOrShouldShow does with SUCCESS. EnterMaterial.canLoadAd's own
     * branches give initializing, network unavailable or success, never NO_TOKEN.
     */
    companion object {
        const val CHECK_SHOW_STATUS_SUCCESS = "success"
        const val CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE = "network_unavailable"
        const val CHECK_SHOW_STATUS_WKBASE_INITIALIZING = "wkbase_initializing"
        const val CHECK_SHOW_STATUS_NO_TOKEN = "no_token"
    }

    /** A fetch's callback: it is told of the material, or of no material. */
    interface IFetchCallBack

    /**
     * Each fetch callback pairs a typed onSuccess with an onFailed that takes no argument, so a
     * failure carries no reason. The empty IFetchCallBack parent lets code hold any of the four
     * under one type.
     */
    interface OnEmbeddedMaterialFetchCallback : IFetchCallBack {
        fun onSuccess(material: IEmbeddedMaterial)
        fun onFailed()
    }

    interface OnPopupMaterialFetchCallback : IFetchCallBack {
        fun onSuccess(material: IPopupMaterial)
        fun onFailed()
    }

    interface OnStripMaterialFetchCallback : IFetchCallBack {
        fun onSuccess(material: IStripMaterial)
        fun onFailed()
    }

    interface OnIncentiveMaterialFetchCallback : IFetchCallBack {
        fun onSuccess(material: IIncentiveMaterial)
        fun onFailed()
    }

    /** Whether materials may load now: with the token, without it, or not at all. */
    interface OnCheckCanLoadCallBack {
        /**
         * There are three methods rather than one Boolean, so a caller can react to a token
         * failure apart from other errors.
         */
        fun OnSuccess()
        fun OnTokenFail()
        fun OnError()
    }

    var userSwitches: WKBaseUserSwitches

    val armada: IArmada

    val armadaManager: IArmadaManager

    fun init()

    fun fluytShown(): Boolean

    /**
     * Takes a nullable id and returns a nullable bean, so callers handle null both ways. The
     * bean's davinciId is the ad space that EnterMaterial and ExitMaterial work with.
     */
    fun findMaterialById(id: Int?): AccountConfig.MaterialBean?

    fun findMaterialConfigById(materialId: Int): MaterialConfig?

    fun destroy(material: IMaterial)

    /**
     * The second form accepts a null LoadMaterialCallBack, so a request can be made without
     * listening for its load result.
     */
    fun requestMaterialBySourceName(materialId: Int)
    fun requestMaterialBySourceName(materialId: Int, back: LoadMaterialCallBack?)

    fun finishRequest(materialId: Int)

    fun finish(materialId: Int)

    /**
     * The result is a nullable mutable list, so check for both null and an empty list before
     * taking an element.
     */
    fun fetchEmbeddedMaterials(materialId: Int): MutableList<IEmbeddedMaterial>?

    fun fetchEmbeddedMaterial(materialId: Int): IEmbeddedMaterial?

    fun fetchEmbeddedMaterialByNet(materialId: Int, callback: OnEmbeddedMaterialFetchCallback)

    /**
     * Each kind has a synchronous fetch whose nullable result must be checked, and a ByNet form
     * that returns nothing. The ByNet result arrives only through the required callback's
     * onSuccess or onFailed.
     */
    fun fetchPopupMaterial(materialId: Int): IPopupMaterial?

    fun fetchPopupMaterialByNet(materialId: Int, callback: OnPopupMaterialFetchCallback)

    fun fetchStripMaterial(materialId: Int): IStripMaterial?

    fun fetchStripMaterialByNet(materialId: Int, callback: OnStripMaterialFetchCallback)

    fun fetchIncentiveMaterial(materialId: Int): IIncentiveMaterial?

    fun fetchIncentiveMaterialByNet(materialId: Int, callback: OnIncentiveMaterialFetchCallback)

    /**
     * Each longer form adds a click listener, then a close listener, then a fetch callback, then
     * useRecord. In the longer forms closeListener is non-null, while the click listener and the
     * callback may be null.
     */
    fun showMaterialByPopup(materialId: Int)
    fun showMaterialByPopup(materialId: Int, callback: OnPopupMaterialFetchCallback?)
    fun showMaterialByPopup(materialId: Int, listener: OnMaterialClickListener?, closeListener: OnMaterialCloseListener,
        callback: OnPopupMaterialFetchCallback?)
    fun showMaterialByPopup(materialId: Int, listener: OnMaterialClickListener?, closeListener: OnMaterialCloseListener,
        callback: OnPopupMaterialFetchCallback?, useRecord: Boolean)

    /**
     * Shows an embedded material either by id or from an IEmbeddedMaterial already fetched, laid
     * out by an ITemplate. Only the id forms take a fetch callback and useRecord.
     */
    fun showEmbeddedUseTemplate(materialId: Int, compat: ArmadaViewCompat, template: ITemplate)
    fun showEmbeddedUseTemplate(materialId: Int, compat: ArmadaViewCompat, template: ITemplate,
        callback: OnEmbeddedMaterialFetchCallback?)
    fun showEmbeddedUseTemplate(materialId: Int, compat: ArmadaViewCompat, template: ITemplate,
        listener: OnMaterialClickListener?, callback: OnEmbeddedMaterialFetchCallback?)
    fun showEmbeddedUseTemplate(materialId: Int, compat: ArmadaViewCompat, adTemplate: ITemplate,
        listener: OnMaterialClickListener?, callback: OnEmbeddedMaterialFetchCallback?, useRecord: Boolean)
    fun showEmbeddedUseTemplate(material: IEmbeddedMaterial, compat: ArmadaViewCompat, template: ITemplate)
    fun showEmbeddedUseTemplate(material: IEmbeddedMaterial, compat: ArmadaViewCompat, template: ITemplate,
        listener: OnMaterialClickListener?)

    /**
     * These forms lay the material into an ICustomMaterialView built by the app, through
     * WKBaseMaterialViewCompat, instead of a template. The id forms add a Float value, a click
     * listener, a fetch callback and useRecord.
     */
    fun showEmbeddedUseWKBase(material: IEmbeddedMaterial, compat: WKBaseMaterialViewCompat, view: ICustomMaterialView)
    fun showEmbeddedUseWKBase(material: IEmbeddedMaterial, compat: WKBaseMaterialViewCompat,
        view: ICustomMaterialView, listener: OnMaterialClickListener?)
    fun showEmbeddedUseWKBase(materialId: Int, compat: WKBaseMaterialViewCompat, view: ICustomMaterialView)
    fun showEmbeddedUseWKBase(materialId: Int, compat: WKBaseMaterialViewCompat, view: ICustomMaterialView,
        callback: OnEmbeddedMaterialFetchCallback?)
    fun showEmbeddedUseWKBase(materialId: Int, compat: WKBaseMaterialViewCompat, view: ICustomMaterialView,
        listener: OnMaterialClickListener?, callback: OnEmbeddedMaterialFetchCallback?)
    fun showEmbeddedUseWKBase(materialId: Int, compat: WKBaseMaterialViewCompat, view: ICustomMaterialView,
        value: Float, listener: OnMaterialClickListener?, callback: OnEmbeddedMaterialFetchCallback?)
    fun showEmbeddedUseWKBase(materialId: Int, compat: WKBaseMaterialViewCompat, view: ICustomMaterialView,
        value: Float, listener: OnMaterialClickListener?, callback: OnEmbeddedMaterialFetchCallback?,
        useRecord: Boolean)

    /**
     * Strip materials go into a ViewGroup that the caller owns; as elsewhere, listener and
     * callback may be null.
     */
    fun showStrip(materialId: Int, group: ViewGroup)
    fun showStrip(materialId: Int, group: ViewGroup, callback: OnStripMaterialFetchCallback?)
    fun showStrip(materialId: Int, group: ViewGroup, listener: OnMaterialClickListener?,
        callback: OnStripMaterialFetchCallback?)
    fun showStrip(materialId: Int, group: ViewGroup, listener: OnMaterialClickListener?,
        callback: OnStripMaterialFetchCallback?, useRecord: Boolean)

    /**
     * The incentive overloads come with and without a Context; every listener and the callback are
     * nullable.
     */
    fun showIncentive(context: Context, materialId: Int, listener: IIncentiveMaterialListener?,
        clickListener: OnMaterialClickListener?, closeListener: OnMaterialCloseListener?,
        callback: OnIncentiveMaterialFetchCallback?, useRecord: Boolean)
    fun showIncentive(context: Context, materialId: Int, listener: IIncentiveMaterialListener?,
        clickListener: OnMaterialClickListener?, closeListener: OnMaterialCloseListener?,
        callback: OnIncentiveMaterialFetchCallback?)
    fun showIncentive(context: Context, materialId: Int, listener: IIncentiveMaterialListener?,
        callback: OnIncentiveMaterialFetchCallback?)
    fun showIncentive(context: Context, materialId: Int, listener: IIncentiveMaterialListener?)
    fun showIncentive(context: Context, materialId: Int)
    fun showIncentive(materialId: Int, listener: IIncentiveMaterialListener?, clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?, callback: OnIncentiveMaterialFetchCallback?, useRecord: Boolean)
    fun showIncentive(materialId: Int, listener: IIncentiveMaterialListener?, clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?, callback: OnIncentiveMaterialFetchCallback?)
    fun showIncentive(materialId: Int, listener: IIncentiveMaterialListener?,
        callback: OnIncentiveMaterialFetchCallback?)
    fun showIncentive(materialId: Int, listener: IIncentiveMaterialListener?)
    fun showIncentive(materialId: Int)

    /**
     * The callback form splits the answer into success, token failure and error, while
     * checkCanLoad() and checkCanLoadWithReason() answer through a single return value.
     */
    fun checkCanLoad(back: OnCheckCanLoadCallBack)
    fun checkCanLoad(): Boolean

    fun checkCanLoadWithReason(): String

    fun hasCache(materialId: Int): Boolean

    /**
     * The out-projected list accepts a MutableList of any MtrVElm subtype, and through it the
     * callee can only read elements. The short form leaves out the IMaterialLoaderType.
     */
    fun setClickableView(materialId: Int, type: IMaterialLoaderType, list: MutableList<out MtrVElm>, clickable: Boolean)
    fun setClickableView(materialId: Int, list: MutableList<out MtrVElm>, clickable: Boolean)

    fun updateIcon()

    fun startAutoCache(materialId: Int)

    fun stopAutoCache(materialId: Int)

    fun isShowable(materialId: Int): Boolean

    /**
     * Takes the same Map<String, Any> shape as FBUsageCollector.record and
     * WKBaseFluytAssist.record.
     */
    fun appendBlockUsage(map: Map<String, Any>)
}

/*
 * Wraps the Fluyt SDK's armada manager so callers can create, request, fetch and display embedded,
 * popup, strip and incentive materials by integer id. The constructor collects the configured
 * material beans into a map keyed by davinciId, and init() starts the SDK and then creates one
 * source for each usable bean. Each show or fetch-by-net call first stores a MaterialConfig for
 * the id, holding listener proxies, the fetch callback and display targets. It then either uses an
 * already cached material at once or requests one and, when the load completes, reads the stored
 * config back to finish the work. Because that lookup happens at completion time, a later call for
 * the same id replaces the earlier call's callback and targets, and finish() removes the entry.
 * Show calls record should-show, shown and click events under one event id generated per call.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.view.ViewGroup
import com.android.fluyt.sdk.Fluyt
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
import com.gardavio.android.armada.api.StrS
import com.gardavio.android.armada.compat.ArmadaViewCompat
import com.policy.components.info.PrivacyPolicyHelper
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.config.MaterialType
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Singleton implementation of FluytManager; the private constructor means instances come only from
 * registerInstance, and the init block below runs once, when that single instance is built.
 */
class FluytManagerImpl private constructor() : FluytManager {

    companion object {
        /**
         * Volatile so that a thread skipping the synchronized block in registerInstance sees a
         * fully constructed instance.
         */
        @Volatile
        private var instance: FluytManagerImpl? = null

        /**
         * Double-checked locking creates the instance at most once, but setFluytManager runs on
         * every call, so repeated calls register the same object again.
         */
        fun registerInstance() {
            val inst = instance ?: synchronized(this) {
                instance ?: FluytManagerImpl().also { instance = it }
            }
            wwkk.Ext.setFluytManager(inst)
        }
    }

    /**
     * As a lateinit property, reading it before something assigns it throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var userSwitches: WKBaseUserSwitches

    /**
     * The getter calls Fluyt.getArmada() on every access instead of caching the result.
     */
    override val armada: IArmada
        get() = Fluyt.getArmada()

    /**
     * Every armadaManager use in this class goes through this getter, so each one asks the SDK for
     * its manager again.
     */
    override val armadaManager: IArmadaManager
        get() = Fluyt.getArmadaManager()

    /**
     * Holds the config from the latest show or fetch-by-net call per material id. Entries are
     * written by generateMaterialConfig, read by the load callbacks and removed by finish;
     * ConcurrentHashMap allows these reads and writes from different threads without external
     * locking.
     */
    private val mMaterialConfigMap = ConcurrentHashMap<Int, MaterialConfig>()
    /**
     * Configured beans keyed by davinciId, filled once in the init block and read by
     * findMaterialById.
     */
    private var mAdsDic: HashMap<Int, AccountConfig.MaterialBean>
    /**
     * Holds the values of mAdsDic, so it has one bean per distinct davinciId; initMaterialSources
     * walks it to create sources.
     */
    private var mAdPositionList: MutableList<AccountConfig.MaterialBean>

    /**
     * Gathers beans in a fixed order: enterskip, exit, enter, resume, then all of others. Each
     * read has its own try, so an exception from one accessor only drops that slot and the rest
     * are still collected.
     */
    init {
        val adsList = mutableListOf<AccountConfig.MaterialBean>()
        try {
            // A null material block or a null slot adds nothing and is not an error.
            wwkk.account().material?.enterskip?.let { adsList.add(it) }
        } catch (throwable: Exception) {
            throwable.printStackTrace()
        }
        try {
            wwkk.account().material?.exit?.let { adsList.add(it) }
        } catch (throwable: Exception) {
            throwable.printStackTrace()
        }
        try {
            wwkk.account().material?.enter?.let { adsList.add(it) }
        } catch (throwable: Exception) {
            throwable.printStackTrace()
        }
        try {
            wwkk.account().material?.resume?.let { adsList.add(it) }
        } catch (throwable: Exception) {
            throwable.printStackTrace()
        }
        try {
            wwkk.account().material?.others?.let { adsList.addAll(it) }
        } catch (throwable: Exception) {
            throwable.printStackTrace()
        }
        // Both fields are assigned before the try below, so the non-null properties are
        // initialized even if building the map throws.
        mAdsDic = hashMapOf()
        mAdPositionList = mutableListOf()
        try {
            // Beans whose davinciId is 0 or null are dropped. For a duplicate id, the later bean
            // in the gathering order overwrites the earlier one. Example: enter has id 5 and
            // others is [id 5, id 0, id 7]; the map ends as {5: the others bean, 7: its bean}, and
            // the enter bean and the id-0 bean are gone.
            adsList.forEach { bean ->
                if (bean.davinciId != 0) {
                    bean.davinciId?.let { davinciId -> mAdsDic[davinciId] = bean }
                }
            }
            // The list follows HashMap iteration order, not the order of the account
            // configuration.
            mAdPositionList.addAll(mAdsDic.values)
        } catch (throwable: Exception) {
            throwable.printStackTrace()
        }
    }

    /**
     * Initializes the SDK with the application and the assist object, then sets the
     * personalization flag, and creates the material sources last.
     */
    override fun init() {
        Fluyt.initialize(wwkk.app(), WKBaseFluytAssist())
        // The personalization flag comes from the privacy helper's advertisement-subscription
        // setting and is read only once, at init.
        Fluyt.allowPersonalizedMaterial(
            PrivacyPolicyHelper.getInst(wwkk.app()).isSubscribeAdvertisementEnabled
        )
        initMaterialSources()
    }

    override fun fluytShown(): Boolean {
        return Fluyt.fluytShown()
    }

    /**
     * Logs how many beans there are, then creates one source per bean in mAdPositionList.
     */
    private fun initMaterialSources() {
        wwkk.loge(StringFog.decrypt("") + mAdPositionList.size)
        mAdPositionList.forEach { bean ->
            initMaterialCreateSource(bean)
        }
    }

    /**
     * Chooses the SDK create call by comparing bean.type with the MaterialType enum names. Beans
     * that AccountConfig.isMaterialCanUse rejects are skipped before any source is created.
     */
    private fun initMaterialCreateSource(bean: AccountConfig.MaterialBean) {
        if (!AccountConfig.isMaterialCanUse(bean)) {
            //已禁止
            wwkk.loge(StringFog.decrypt(""))
            return
        }
        if (bean.type == MaterialType.embedded.name) {
            // loadCount defaults to 1; a string that does not parse keeps that default. Example:
            // "3" gives 3 and "abc" gives 1.
            var loadCount = 1
            bean.loadCount?.let {
                try {
                    loadCount = Integer.parseInt(it)
                } catch (throwable: NumberFormatException) {
                    throwable.printStackTrace()
                }
            }
            // With no bannerSize, the size-less create call is used. One specific string maps to
            // StrS.Banner and any other non-null value to StrS.Rectangle.
            val bannerSize = bean.bannerSize
            if (bannerSize != null) {
                val size = if (bannerSize == StringFog.decrypt("")) StrS.Banner else StrS.Rectangle
                armadaManager.createEmbeddedSource(bean.davinciId, loadCount, size)
            } else {
                armadaManager.createEmbeddedSource(bean.davinciId, loadCount)
            }
        } else if (bean.type == MaterialType.popup.name) {
            armadaManager.createPopupSource(bean.davinciId)
        } else if (bean.type == MaterialType.strip.name) {
            armadaManager.createStripSource(bean.davinciId)
        } else if (bean.type == MaterialType.incentive.name) {
            armadaManager.createIncentiveSource(bean.davinciId)
        } else {
            // An unknown type is only logged, so no source exists for that id and later requests
            // for it go to the SDK without one.
            wwkk.loge(StringFog.decrypt("") + bean.type + StringFog.decrypt(""))
        }
    }

    /**
     * Returns null both for a null id and for an id that was not configured or was dropped in the
     * init block.
     */
    override fun findMaterialById(id: Int?): AccountConfig.MaterialBean? {
        return id?.let { mAdsDic[it] }
    }

    /**
     * Returns the config left by the latest show or fetch-by-net call for this id, or null after
     * finish() or before any such call.
     */
    override fun findMaterialConfigById(materialId: Int): MaterialConfig? {
        return mMaterialConfigMap[materialId]
    }

    override fun destroy(material: IMaterial) {
        material.destroy()
    }

    /**
     * Same request without a completion callback.
     */
    override fun requestMaterialBySourceName(materialId: Int) {
        requestMaterialBySourceName(materialId, null)
    }

    /**
     * If requestMaterial throws, the exception is printed and back receives no call from this
     * method, so callers waiting on it are not notified.
     */
    override fun requestMaterialBySourceName(materialId: Int, back: LoadMaterialCallBack?) {
        try {
            wwkk.logs(StringFog.decrypt("") + materialId)
            if (armadaManager != null) {
                armadaManager.requestMaterial(materialId, back)
            } else {
                wwkk.loge(StringFog.decrypt(""))
            }
        } catch (throwable: Exception) {
            throwable.printStackTrace()
        }
    }

    /**
     * Only tells the SDK to finish; the stored MaterialConfig stays in place, unlike finish().
     */
    override fun finishRequest(materialId: Int) {
        wwkk.logw(StringFog.decrypt("") + materialId)
        armadaManager.finishRequest(materialId)
    }

    /**
     * After this, pending load callbacks for the id find no config, so getFetchCallBack returns
     * null and no fetch callback is invoked.
     */
    override fun finish(materialId: Int) {
        wwkk.logw(StringFog.decrypt("") + materialId)
        armadaManager.finishRequest(materialId)
        // The config is taken before removal so it can still be cleared once it is out of the map.
        val config = mMaterialConfigMap[materialId]
        mMaterialConfigMap.remove(materialId)
        config?.clear()
    }

    override fun fetchEmbeddedMaterials(materialId: Int): MutableList<IEmbeddedMaterial>? {
        return armadaManager.fetchEmbeddedMaterial(materialId)
    }

    /**
     * A null list and an empty list both give null; otherwise the first cached embedded material
     * is returned.
     */
    override fun fetchEmbeddedMaterial(materialId: Int): IEmbeddedMaterial? {
        return armadaManager
            .fetchEmbeddedMaterial(materialId)
            ?.takeIf { it.isNotEmpty() }
            ?.firstOrNull()
    }

    /**
     * If a material is already cached, callback is invoked synchronously. Otherwise a config
     * holding only this callback is stored, a request is made, and on completion the material is
     * fetched again. The callback is read from the map at that point, so if another call for the
     * same id replaced the config, the newer callback is notified and this one is not.
     */
    override fun fetchEmbeddedMaterialByNet(
        materialId: Int,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback
    ) {
        val material = fetchEmbeddedMaterial(materialId)
        if (material != null) {
            callback.onSuccess(material)
        } else {
            generateMaterialConfig(materialId, null, null, callback)
            requestMaterialBySourceName(materialId, object : LoadMaterialCallBack {
                override fun onFinished() {
                    // The callback is looked up by id rather than captured, which lets finish()
                    // silence it by removing the config.
                    val cb = getFetchCallBack<FluytManager.OnEmbeddedMaterialFetchCallback>(materialId)
                    val m = fetchEmbeddedMaterial(materialId)
                    if (m != null) {
                        cb?.onSuccess(m)
                    } else {
                        cb?.onFailed()
                    }
                }

                override fun onFailed() {
                    val cb = getFetchCallBack<FluytManager.OnEmbeddedMaterialFetchCallback>(materialId)
                    cb?.onFailed()
                }
            })
        }
    }

    override fun fetchPopupMaterial(materialId: Int): IPopupMaterial? {
        return armadaManager.fetchPopupMaterial(materialId)
    }

    /**
     * Same cached-or-request flow as fetchEmbeddedMaterialByNet, for popup materials.
     */
    override fun fetchPopupMaterialByNet(
        materialId: Int,
        callback: FluytManager.OnPopupMaterialFetchCallback
    ) {
        val material = fetchPopupMaterial(materialId)
        if (material != null) {
            callback.onSuccess(material)
        } else {
            generateMaterialConfig(materialId, null, null, callback)
            requestMaterialBySourceName(materialId, object : LoadMaterialCallBack {
                override fun onFinished() {
                    val cb = getFetchCallBack<FluytManager.OnPopupMaterialFetchCallback>(materialId)
                    val m = fetchPopupMaterial(materialId)
                    if (m != null) {
                        cb?.onSuccess(m)
                    } else {
                        cb?.onFailed()
                    }
                }

                override fun onFailed() {
                    val cb = getFetchCallBack<FluytManager.OnPopupMaterialFetchCallback>(materialId)
                    cb?.onFailed()
                }
            })
        }
    }

    override fun fetchStripMaterial(materialId: Int): IStripMaterial? {
        return armadaManager.fetchStripMaterial(materialId)
    }

    /**
     * Same cached-or-request flow, for strip materials.
     */
    override fun fetchStripMaterialByNet(
        materialId: Int,
        callback: FluytManager.OnStripMaterialFetchCallback
    ) {
        val material = fetchStripMaterial(materialId)
        if (material != null) {
            callback.onSuccess(material)
        } else {
            generateMaterialConfig(materialId, null, null, callback)
            requestMaterialBySourceName(materialId, object : LoadMaterialCallBack {
                override fun onFinished() {
                    val cb = getFetchCallBack<FluytManager.OnStripMaterialFetchCallback>(materialId)
                    val m = fetchStripMaterial(materialId)
                    if (m != null) {
                        cb?.onSuccess(m)
                    } else {
                        cb?.onFailed()
                    }
                }

                override fun onFailed() {
                    val cb = getFetchCallBack<FluytManager.OnStripMaterialFetchCallback>(materialId)
                    cb?.onFailed()
                }
            })
        }
    }

    override fun fetchIncentiveMaterial(materialId: Int): IIncentiveMaterial? {
        return armadaManager.fetchIncentiveMaterial(materialId)
    }

    /**
     * Same cached-or-request flow, for incentive materials.
     */
    override fun fetchIncentiveMaterialByNet(
        materialId: Int,
        callback: FluytManager.OnIncentiveMaterialFetchCallback
    ) {
        val material = fetchIncentiveMaterial(materialId)
        if (material != null) {
            callback.onSuccess(material)
        } else {
            generateMaterialConfig(materialId, null, null, callback)
            requestMaterialBySourceName(materialId, object : LoadMaterialCallBack {
                override fun onFinished() {
                    val cb = getFetchCallBack<FluytManager.OnIncentiveMaterialFetchCallback>(materialId)
                    val m = fetchIncentiveMaterial(materialId)
                    if (m != null) {
                        cb?.onSuccess(m)
                    } else {
                        cb?.onFailed()
                    }
                }

                override fun onFailed() {
                    val cb = getFetchCallBack<FluytManager.OnIncentiveMaterialFetchCallback>(materialId)
                    cb?.onFailed()
                }
            })
        }
    }

    /**
     * Shows without a fetch callback; click and should-show/shown recording stay on.
     */
    override fun showMaterialByPopup(materialId: Int) {
        showMaterialByPopup(materialId, null)
    }

    override fun showMaterialByPopup(
        materialId: Int,
        callback: FluytManager.OnPopupMaterialFetchCallback?
    ) {
        // A no-op close listener is passed because the four-argument overload takes a non-null
        // close listener.
        val closeListener = object : OnMaterialCloseListener {
            override fun onMaterialClose() {
            }
        }
        showMaterialByPopup(materialId, null, closeListener, callback)
    }

    /**
     * Recording defaults to true for this overload.
     */
    override fun showMaterialByPopup(
        materialId: Int,
        listener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener,
        callback: FluytManager.OnPopupMaterialFetchCallback?
    ) {
        showMaterialByPopup(materialId, listener, closeListener, callback, true)
    }

    /**
     * The event id is the MD5 of the token, a separator and the current time in milliseconds.
     * Should-show, shown and click records for this call all share it, so two calls in the same
     * millisecond with the same token produce the same id.
     */
    override fun showMaterialByPopup(
        materialId: Int,
        listener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener,
        callback: FluytManager.OnPopupMaterialFetchCallback?,
        useRecord: Boolean
    ) {
        val eventid =
            Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
        // When the caller supplies no listener, clicks are recorded under eventid. A
        // caller-supplied listener replaces that recording completely.
        val actualClickListener = listener ?: object : OnMaterialClickListener {
            override fun onMaterialClick() {
                wwkk.dp().recordADClick(materialId, eventid)
            }
        }
        // The config is stored before fetching, so its proxies and callback exist on both the
        // immediate path and the deferred path.
        generateMaterialConfig(materialId, actualClickListener, closeListener, callback)
        // Should-show is recorded before availability is known, so it is logged even if the later
        // request fails.
        if (useRecord) {
            wwkk.dp().recordADShouldShow(materialId, eventid)
        }
        val material = fetchPopupMaterial(materialId)
        if (material != null) {
            // The material is given the proxies from the stored config rather than the raw
            // listeners.
            val proxy = getMaterialClickListenerProxy(materialId)
            val closeProxy = getMaterialCloseListenerProxy(materialId)
            proxy?.let { material.setOnMaterialClickListener(it) }
            closeProxy?.let { material.setOnMaterialCloseListener(it) }
            // On this path the popup is shown first, then shown is recorded, then callback is
            // invoked.
            material.showAsPopup()
            if (useRecord) {
                wwkk.dp().recordADShown(materialId, eventid)
            }
            callback?.onSuccess(material)
        } else {
            wwkk.log(StringFog.decrypt("") + materialId + StringFog.decrypt(""))
            // Deferred path: the popup is shown when loading finishes, using whatever config is
            // stored for the id at that moment.
            requestMaterialBySourceName(materialId, object : LoadMaterialCallBack {
                override fun onFinished() {
                    val cb = getFetchCallBack<FluytManager.OnPopupMaterialFetchCallback>(materialId)
                    val m = fetchPopupMaterial(materialId)
                    if (m != null) {
                        val proxy = getMaterialClickListenerProxy(materialId)
                        val closeProxy = getMaterialCloseListenerProxy(materialId)
                        proxy?.let { m.setOnMaterialClickListener(it) }
                        closeProxy?.let { m.setOnMaterialCloseListener(it) }
                        m.showAsPopup()
                        if (useRecord) {
                            wwkk.dp().recordADShown(materialId, eventid)
                        }
                        cb?.onSuccess(m)
                    } else {
                        cb?.onFailed()
                    }
                }

                override fun onFailed() {
                    val cb = getFetchCallBack<FluytManager.OnPopupMaterialFetchCallback>(materialId)
                    cb?.onFailed()
                }
            })
        }
    }

    /**
     * Chain of overloads ending in the six-argument form with no click listener, no callback and
     * recording on.
     */
    override fun showEmbeddedUseTemplate(
        materialId: Int,
        compat: ArmadaViewCompat,
        template: ITemplate
    ) {
        showEmbeddedUseTemplate(materialId, compat, template, null)
    }

    override fun showEmbeddedUseTemplate(
        materialId: Int,
        compat: ArmadaViewCompat,
        template: ITemplate,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback?
    ) {
        showEmbeddedUseTemplate(materialId, compat, template, null, callback)
    }

    override fun showEmbeddedUseTemplate(
        materialId: Int,
        compat: ArmadaViewCompat,
        template: ITemplate,
        listener: OnMaterialClickListener?,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback?
    ) {
        showEmbeddedUseTemplate(materialId, compat, template, listener, callback, true)
    }

    /**
     * The compat is stored as a WeakReference, so the pending request does not keep the view
     * alive. If it has been collected by completion time, onFinished reports failure.
     */
    override fun showEmbeddedUseTemplate(
        materialId: Int,
        compat: ArmadaViewCompat,
        adTemplate: ITemplate,
        listener: OnMaterialClickListener?,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback?,
        useRecord: Boolean
    ) {
        val eventId =
            Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
        val actualClickListener = listener ?: object : OnMaterialClickListener {
            override fun onMaterialClick() {
                wwkk.dp().recordADClick(materialId, eventId)
            }
        }
        val config = generateMaterialConfig(materialId, actualClickListener, null, callback)
        config.materialViewCompat = WeakReference(compat)
        if (useRecord) {
            wwkk.dp().recordADShouldShow(materialId, eventId)
        }
        val material = fetchEmbeddedMaterial(materialId)
        if (material != null) {
            val proxy = getMaterialClickListenerProxy(materialId)
            proxy?.let {
                material.setOnMaterialClickListener(it)
            }
            // On this path callback.onSuccess runs before shown is recorded, the reverse of the
            // popup flow.
            compat.setMaterial(material, adTemplate.templateName(), armada)
            callback?.onSuccess(material)
            if (useRecord) {
                wwkk.dp().recordADShown(materialId, eventId)
            }
            return
        }

        requestMaterialBySourceName(materialId, object : LoadMaterialCallBack {
            override fun onFinished() {
                val cb =
                    getFetchCallBack<FluytManager.OnEmbeddedMaterialFetchCallback>(materialId)
                // The compat is null if the view was collected, if finish() removed the config, or
                // if a later fetchEmbeddedMaterialByNet call replaced it with a config that has no
                // compat; all three report failure.
                val cpt = getMaterialViewCompat(materialId)
                if (cpt == null) {
                    cb?.onFailed()
                    return
                }
                val m = fetchEmbeddedMaterial(materialId)
                if (m != null) {
                    val proxy = getMaterialClickListenerProxy(materialId)
                    proxy?.let { m.setOnMaterialClickListener(it) }
                    cpt.setMaterial(m, adTemplate.templateName(), armada)
                    cb?.onSuccess(m)
                    if (useRecord) {
                        wwkk.dp().recordADShown(materialId, eventId)
                    }
                } else {
                    cb?.onFailed()
                }
            }

            override fun onFailed() {
                val cb = getFetchCallBack<FluytManager.OnEmbeddedMaterialFetchCallback>(materialId)
                cb?.onFailed()
            }
        })
    }

    /**
     * For an already obtained material there is no config, no event id and no recording; the
     * listener is attached only when it is non-null.
     */
    override fun showEmbeddedUseTemplate(
        material: IEmbeddedMaterial,
        compat: ArmadaViewCompat,
        template: ITemplate
    ) {
        showEmbeddedUseTemplate(material, compat, template, null)
    }

    override fun showEmbeddedUseTemplate(
        material: IEmbeddedMaterial,
        compat: ArmadaViewCompat,
        template: ITemplate,
        listener: OnMaterialClickListener?
    ) {
        listener?.let { material.setOnMaterialClickListener(it) }
        compat.setMaterial(material, template.templateName(), armada)
    }


    /**
     * Custom-view variants below bind through WKBaseMaterialViewCompat.registerCustomMaterialView
     * instead of a template name.
     */
    override fun showEmbeddedUseWKBase(
        material: IEmbeddedMaterial,
        compat: WKBaseMaterialViewCompat,
        view: ICustomMaterialView
    ) {
        showEmbeddedUseWKBase(material, compat, view, null)
    }

    /**
     * Binds directly, without storing a config or recording anything.
     */
    override fun showEmbeddedUseWKBase(
        material: IEmbeddedMaterial,
        compat: WKBaseMaterialViewCompat,
        view: ICustomMaterialView,
        listener: OnMaterialClickListener?
    ) {
        listener?.let { material.setOnMaterialClickListener(it) }
        compat.registerCustomMaterialView(view, material)
    }

    /**
     * Id-based custom-view overloads fill in null listener, null callback, 0f for value and
     * recording on.
     */
    override fun showEmbeddedUseWKBase(
        materialId: Int,
        compat: WKBaseMaterialViewCompat,
        view: ICustomMaterialView
    ) {
        showEmbeddedUseWKBase(materialId, compat, view, null)
    }

    override fun showEmbeddedUseWKBase(
        materialId: Int,
        compat: WKBaseMaterialViewCompat,
        view: ICustomMaterialView,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback?
    ) {
        showEmbeddedUseWKBase(materialId, compat, view, null, callback)
    }

    override fun showEmbeddedUseWKBase(
        materialId: Int,
        compat: WKBaseMaterialViewCompat,
        view: ICustomMaterialView,
        listener: OnMaterialClickListener?,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback?
    ) {
        // Supplies 0f as the default value.
        showEmbeddedUseWKBase(materialId, compat, view, 0f, listener, callback)
    }

    override fun showEmbeddedUseWKBase(
        materialId: Int,
        compat: WKBaseMaterialViewCompat,
        view: ICustomMaterialView,
        value: Float,
        listener: OnMaterialClickListener?,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback?
    ) {
        showEmbeddedUseWKBase(materialId, compat, view, value, listener, callback, true)
    }

    /**
     * Unlike the template path, compat and view are held strongly in the config until it is
     * replaced or finish() removes it.
     */
    override fun showEmbeddedUseWKBase(
        materialId: Int,
        compat: WKBaseMaterialViewCompat,
        view: ICustomMaterialView,
        value: Float,
        listener: OnMaterialClickListener?,
        callback: FluytManager.OnEmbeddedMaterialFetchCallback?,
        useRecord: Boolean
    ) {
        val eventId =
            Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
        val actualClickListener = listener ?: object : OnMaterialClickListener {
            override fun onMaterialClick() {
                wwkk.dp().recordADClick(materialId, eventId)
            }
        }
        val config = generateMaterialConfig(materialId, actualClickListener, null, callback)
        config.wKBaseMaterialViewCompat = compat
        config.customMaterialView = view

        if (useRecord) {
            wwkk.dp().recordADShouldShow(materialId, eventId)
        }
        val material = fetchEmbeddedMaterial(materialId)
        if (material != null) {
            // On the immediate path any exception while binding is caught and turned into
            // callback.onFailed().
            try {
                val proxy = getMaterialClickListenerProxy(materialId)
                proxy?.let {
                    material.setOnMaterialClickListener(it)
                }
                compat.registerCustomMaterialView(view, material)
                if (useRecord) {
                    wwkk.dp().recordADShown(materialId, eventId)
                }
                callback?.onSuccess(material)
            } catch (throwable: Exception) {
                callback?.onFailed()
                throwable.printStackTrace()
            }
            return
        }

        requestMaterialBySourceName(materialId, object : LoadMaterialCallBack {
            override fun onFinished() {
                val cb =
                    getFetchCallBack<FluytManager.OnEmbeddedMaterialFetchCallback>(materialId)
                // Fails when the stored config has no compat, for example after finish() or after
                // a fetch-by-net call replaced the entry with one that lacks display targets.
                val cfg = mMaterialConfigMap[materialId]
                if (cfg?.wKBaseMaterialViewCompat == null || config.customMaterialView == null) {
                    cb?.onFailed()
                    return
                }
                val m = fetchEmbeddedMaterial(materialId)
                val customCompat = cfg?.wKBaseMaterialViewCompat
                if (m != null) {
                    val proxy = getMaterialClickListenerProxy(materialId)
                    proxy?.let {
                        m.setOnMaterialClickListener(it)
                    }
                    customCompat?.registerCustomMaterialView(cfg.customMaterialView!!, m)
                    if (useRecord) {
                        wwkk.dp().recordADShown(materialId, eventId)
                    }
                    cb?.onSuccess(m)
                } else {
                    cb?.onFailed()
                }
            }

            override fun onFailed() {
                val cb = getFetchCallBack<FluytManager.OnEmbeddedMaterialFetchCallback>(materialId)
                cb?.onFailed()
            }
        })

    }

    /**
     * Strip overloads fill in null listener, null callback and recording on.
     */
    override fun showStrip(materialId: Int, group: ViewGroup) {
        showStrip(materialId, group, null)
    }

    override fun showStrip(
        materialId: Int,
        group: ViewGroup,
        callback: FluytManager.OnStripMaterialFetchCallback?
    ) {
        showStrip(materialId, group, null, callback)
    }

    override fun showStrip(
        materialId: Int,
        group: ViewGroup,
        listener: OnMaterialClickListener?,
        callback: FluytManager.OnStripMaterialFetchCallback?
    ) {
        showStrip(materialId, group, listener, callback, true)
    }

    /**
     * The parent group is held through a WeakReference in the config. On the immediate path shown
     * is recorded before the strip is added to the group.
     */
    override fun showStrip(
        materialId: Int,
        group: ViewGroup,
        listener: OnMaterialClickListener?,
        callback: FluytManager.OnStripMaterialFetchCallback?,
        useRecord: Boolean
    ) {
        val eventid =
            Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
        val actualClickListener = listener ?: object : OnMaterialClickListener {
            override fun onMaterialClick() {
                wwkk.dp().recordADClick(materialId, eventid)
            }
        }
        val config = generateMaterialConfig(materialId, actualClickListener, null, callback)
        config.parentView = WeakReference(group)
        if (useRecord) {
            wwkk.dp().recordADShouldShow(materialId, eventid)
        }
        val material = fetchStripMaterial(materialId)
        if (material != null) {
            if (useRecord) {
                wwkk.dp().recordADShown(materialId, eventid)
            }
            val proxy = getMaterialClickListenerProxy(materialId)
            proxy?.let { material.setOnMaterialClickListener(it) }
            material.addStrip(group)
            callback?.onSuccess(material)
        } else {
            requestMaterialBySourceName(materialId, object : LoadMaterialCallBack {
                override fun onFinished() {
                    val cb = getFetchCallBack<FluytManager.OnStripMaterialFetchCallback>(materialId)
                    val m = fetchStripMaterial(materialId)
                    // Fails when no config is stored or the stored one has no parent reference, as
                    // with a config created by fetchStripMaterialByNet.
                    val cfg = mMaterialConfigMap[materialId]
                    if (cfg?.parentView == null) {
                        cb?.onFailed()
                        return
                    }
                    if (m != null) {
                        if (useRecord) {
                            wwkk.dp().recordADShown(materialId, eventid)
                        }
                        val proxy = getMaterialClickListenerProxy(materialId)
                        proxy?.let { m.setOnMaterialClickListener(it) }
                        cfg.parentView?.get()?.let { m.addStrip(it) }
                        cb?.onSuccess(m)
                    } else {
                        cb?.onFailed()
                    }
                }

                override fun onFailed() {
                    val cb = getFetchCallBack<FluytManager.OnStripMaterialFetchCallback>(materialId)
                    cb?.onFailed()
                }
            })

        }
    }

    /**
     * The context is stored strongly in the config for use by the deferred path. The caller's
     * incentive listener is wrapped in a proxy, and click, close and incentive proxies are all
     * attached before show(context).
     */
    override fun showIncentive(
        context: Context,
        materialId: Int,
        listener: IIncentiveMaterialListener?,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        callback: FluytManager.OnIncentiveMaterialFetchCallback?,
        useRecord: Boolean
    ) {
        val eventid =
            Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
        val actualClickListener = clickListener ?: object : OnMaterialClickListener {
            override fun onMaterialClick() {
                wwkk.dp().recordADClick(materialId, eventid)
            }
        }
        val config = generateMaterialConfig(materialId, actualClickListener, closeListener, callback)
        config.context = context
        config.setMaterialIncentiveListener(OnMaterialIncentiveListenerProxy(listener))
        if (useRecord) {
            wwkk.dp().recordADShouldShow(materialId, eventid)
        }
        val material = fetchIncentiveMaterial(materialId)
        if (material != null) {
            getMaterialClickListenerProxy(materialId)?.let { material.setOnMaterialClickListener(it) }
            getMaterialCloseListenerProxy(materialId)?.let { material.setOnMaterialCloseListener(it) }
            getMaterialIncentiveListenerProxy(materialId)?.let { material.setIncentiveMaterialListener(it) }
            material.show(context)
            if (useRecord) {
                wwkk.dp().recordADShown(materialId, eventid)
            }
            callback?.onSuccess(material)
        } else {
            requestMaterialBySourceName(materialId, object : LoadMaterialCallBack {
                override fun onFinished() {
                    wwkk.loge(StringFog.decrypt(""))
                    val cb =
                        getFetchCallBack<FluytManager.OnIncentiveMaterialFetchCallback>(materialId)
                    val cfg = mMaterialConfigMap[materialId]
                    // Fails when finish() removed the config or a config without a context
                    // replaced it, as fetchIncentiveMaterialByNet creates.
                    if (cfg == null || cfg.context == null) {
                        cb?.onFailed()
                        return
                    }
                    val ctx = cfg.context
                    val m = fetchIncentiveMaterial(materialId)
                    if (m != null && ctx != null) {
                        val proxy = getMaterialClickListenerProxy(materialId)
                        val closeProxy = getMaterialCloseListenerProxy(materialId)
                        val incentiveProxy = getMaterialIncentiveListenerProxy(materialId)
                        proxy?.let { m.setOnMaterialClickListener(it) }
                        closeProxy?.let { m.setOnMaterialCloseListener(it) }
                        incentiveProxy?.let { m.setIncentiveMaterialListener(it) }
                        m.show(ctx)
                        if (useRecord) {
                            wwkk.dp().recordADShown(materialId, eventid)
                        }
                        cb?.onSuccess(m)
                    } else {
                        cb?.onFailed()
                    }
                }

                override fun onFailed() {
                    wwkk.loge(StringFog.decrypt(""))
                    val cb =
                        getFetchCallBack<FluytManager.OnIncentiveMaterialFetchCallback>(materialId)
                    if (cb != null) {
                        cb.onFailed()
                    }
                }
            })
        }
    }

    /**
     * Recording defaults to true.
     */
    override fun showIncentive(
        context: Context,
        materialId: Int,
        listener: IIncentiveMaterialListener?,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        callback: FluytManager.OnIncentiveMaterialFetchCallback?
    ) {
        showIncentive(context, materialId, listener, clickListener, closeListener, callback, true)
    }

    /**
     * Passes a no-op close listener and no click listener.
     */
    override fun showIncentive(
        context: Context,
        materialId: Int,
        listener: IIncentiveMaterialListener?,
        callback: FluytManager.OnIncentiveMaterialFetchCallback?
    ) {
        val closeListener = object : OnMaterialCloseListener {
            override fun onMaterialClose() {
            }
        }
        showIncentive(
            context,
            materialId,
            listener,
            null,
            closeListener,
            callback
        )
    }

    override fun showIncentive(
        context: Context,
        materialId: Int,
        listener: IIncentiveMaterialListener?
    ) {
        showIncentive(
            context,
            materialId,
            listener,
            null
        )
    }

    override fun showIncentive(context: Context, materialId: Int) {
        showIncentive(context, materialId, null)
    }

    /**
     * The overloads without a context use the application context, so the incentive is shown from
     * a non-Activity context.
     */
    override fun showIncentive(
        materialId: Int,
        listener: IIncentiveMaterialListener?,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        callback: FluytManager.OnIncentiveMaterialFetchCallback?,
        useRecord: Boolean
    ) {
        showIncentive(
            wwkk.app().applicationContext,
            materialId,
            listener,
            clickListener,
            closeListener,
            callback,
            useRecord
        )
    }

    /**
     * Same, with recording left at its default of true.
     */
    override fun showIncentive(
        materialId: Int,
        listener: IIncentiveMaterialListener?,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        callback: FluytManager.OnIncentiveMaterialFetchCallback?
    ) {
        showIncentive(
            wwkk.app().applicationContext,
            materialId,
            listener,
            clickListener,
            closeListener,
            callback
        )
    }

    /**
     * Application-context form of the four-argument overload.
     */
    override fun showIncentive(
        materialId: Int,
        listener: IIncentiveMaterialListener?,
        callback: FluytManager.OnIncentiveMaterialFetchCallback?
    ) {
        showIncentive(wwkk.app().applicationContext, materialId, listener, callback)
    }

    override fun showIncentive(materialId: Int, listener: IIncentiveMaterialListener?) {
        showIncentive(wwkk.app().applicationContext, materialId, listener)
    }

    override fun showIncentive(materialId: Int) {
        showIncentive(wwkk.app().applicationContext, materialId)
    }

    /**
     * If the network check throws, widget initialization starts and success is reported once it
     * completes. With a status other than null or NONE, both network and token must pass, and a
     * network failure is also reported through OnTokenFail. Otherwise initialization starts and
     * success follows it without checking network or token.
     */
    override fun checkCanLoad(back: FluytManager.OnCheckCanLoadCallBack) {
        val isNetworkAvailable: Boolean
        try {
            isNetworkAvailable = Utils.isNetworkAvailable(wwkk.app().applicationContext)
        } catch (throwable: Exception) {
            wwkk.Ext.initWKBaseWidgets(object : wwkk.OnWKBaseInitOKCallBack {
                override fun onInitOK() {
                    back.OnSuccess()
                }
            })
            throwable.printStackTrace()
            return
        }
        // init wkbase
        if (wwkk.initStatus() != null && wwkk.initStatus() !== wwkk.WKBaseInitStatus.NONE) {
            // about token
            if (isNetworkAvailable && TokenProvider.checkToken(wwkk.app())) {
                back.OnSuccess()
            } else {
                back.OnTokenFail()
            }
        } else {
            wwkk.Ext.initWKBaseWidgets(object : wwkk.OnWKBaseInitOKCallBack {
                override fun onInitOK() {
                    back.OnSuccess()
                }
            })
        }
    }

    /**
     * Stricter than the callback form: init status must be COMPLETE, not merely other than NONE.
     * An exception from the network check is not caught here.
     */
    override fun checkCanLoad(): Boolean {
        val isNetworkAvailable = Utils.isNetworkAvailable(wwkk.app().applicationContext)
        val isInitComplete =
            wwkk.initStatus() != null && wwkk.initStatus() === wwkk.WKBaseInitStatus.COMPLETE
        return TokenProvider.checkToken(wwkk.app()) && isInitComplete && isNetworkAvailable
    }

    /**
     * Later checks overwrite earlier ones, so the precedence is no token, then initializing, then
     * network unavailable, then success. Example: with no network and no token the result is
     * CHECK_SHOW_STATUS_NO_TOKEN.
     */
    override fun checkCanLoadWithReason(): String {
        var result = FluytManager.CHECK_SHOW_STATUS_SUCCESS
        if (!Utils.isNetworkAvailable(wwkk.app().applicationContext)) {
            result = FluytManager.CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE
        }
        if (wwkk.initStatus() == null || wwkk.initStatus() === wwkk.WKBaseInitStatus.NONE) {
            result = FluytManager.CHECK_SHOW_STATUS_WKBASE_INITIALIZING
        }
        if (!TokenProvider.checkToken(wwkk.app())) {
            result = FluytManager.CHECK_SHOW_STATUS_NO_TOKEN
        }
        return result
    }

    override fun hasCache(materialId: Int): Boolean {
        return armadaManager.hasCache(materialId)
    }

    /**
     * Passes the loader type's typeName so the SDK can apply the setting per loader type.
     */
    override fun setClickableView(
        materialId: Int,
        type: IMaterialLoaderType,
        list: MutableList<out MtrVElm>,
        clickable: Boolean
    ) {
        armadaManager.setClickableView(materialId, type.typeName, list, clickable)
    }

    override fun setClickableView(
        materialId: Int,
        list: MutableList<out MtrVElm>,
        clickable: Boolean
    ) {
        armadaManager.setClickableView(materialId, list, clickable)
    }


    /**
     * Empty body; calling it has no effect.
     */
    override fun updateIcon() {

    }

    /**
     * Both listeners are always wrapped in new proxies, even when null, so the proxy getters
     * return non-null while the config exists. The new config replaces any existing entry for the
     * id, and the replaced one is not cleared, unlike in finish().
     */
    private fun generateMaterialConfig(
        materialId: Int,
        listener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        back: FluytManager.IFetchCallBack?
    ): MaterialConfig {
        val config = MaterialConfig(
            materialId,
            OnMaterialClickListenerProxy(listener),
            OnMaterialCloseListenerProxy(closeListener),
            back
        )
        mMaterialConfigMap[materialId] = config
        return config
    }

    /**
     * Returns null if there is no config, no weak reference, or the referent has been collected.
     */
    private fun getMaterialViewCompat(materialId: Int): ArmadaViewCompat? {
        var compat: ArmadaViewCompat? = null
        val cfg = mMaterialConfigMap[materialId]
        if (cfg != null && cfg.materialViewCompat != null) {
            compat = cfg.materialViewCompat!!.get()
        }
        return compat
    }

    private fun getMaterialClickListenerProxy(materialId: Int): OnMaterialClickListenerProxy? {
        val cfg = mMaterialConfigMap[materialId]
        return cfg?.materialClickListenerProxy
    }

    private fun getMaterialCloseListenerProxy(materialId: Int): OnMaterialCloseListenerProxy? {
        val cfg = mMaterialConfigMap[materialId]
        return cfg?.materialCloseListenerProxy
    }

    /**
     * In this class only showIncentive sets the incentive listener on a config.
     */
    private fun getMaterialIncentiveListenerProxy(materialId: Int): IIncentiveMaterialListener? {
        val cfg = mMaterialConfigMap[materialId]
        return cfg?.materialIncentiveListener
    }

    /**
     * The type argument is chosen at each call site, and each call site asks for the callback type
     * its own method stored for the id.
     */
    private fun <T : FluytManager.IFetchCallBack> getFetchCallBack(materialId: Int): T? {
        val cfg = mMaterialConfigMap[materialId]
        return cfg?.getFetchCallback()
    }

    override fun startAutoCache(materialId: Int) {
        armadaManager.startAutoCache(materialId)
    }

    override fun stopAutoCache(materialId: Int) {
        armadaManager.stopAutoCache(materialId)
    }

    override fun isShowable(materialId: Int): Boolean {
        return armadaManager.isShowable(materialId)
    }

    /**
     * Copies the map into a new HashMap, so the SDK receives its own mutable map, separate from
     * the caller's.
     */
    override fun appendBlockUsage(map: Map<String, Any>) {
        val extra = HashMap<String, Any>(map)
        armadaManager.appendBlockData(extra)
    }

}

/*
 * Holds the state for one material placement: an ad space id, click, close and incentive listener
 * proxies, a fetch callback, and references to the context, view compat objects, custom view and
 * parent view. The context, the two view compat objects and the parent view are held through
 * WeakReference, so their getters return null once the referent is collected or was never set.
 * clear() resets the id to -1, detaches and drops the listener proxies, nulls the callback and
 * custom view, and clears the weak references.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.view.ViewGroup
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.compat.ArmadaViewCompat
import java.lang.ref.WeakReference

/**
 * fetchCallback is a plain constructor parameter, not a property; the init block copies it into
 * the private field of the same name.
 */
class MaterialConfig(
    var adSpace: Int, var materialClickListenerProxy: OnMaterialClickListenerProxy?,
    var materialCloseListenerProxy: OnMaterialCloseListenerProxy?, fetchCallback: FluytManager.IFetchCallBack?
) {
    private var contextReference: WeakReference<Context>? = null

    private var materialIncentiveListenerProxy: OnMaterialIncentiveListenerProxy? = null

    /**
     * Exposes the proxy under the library interface type; it stays null until
     * setMaterialIncentiveListener is called and again after clear().
     */
    val materialIncentiveListener: IIncentiveMaterialListener?
        get() = materialIncentiveListenerProxy

    private var fetchCallback: FluytManager.IFetchCallBack? = null

    var materialViewCompat: WeakReference<ArmadaViewCompat>? = null

    private var wkBaseMaterialViewCompatRef: WeakReference<WKBaseMaterialViewCompat>? = null

    /**
     * The setter wraps whatever it gets, so assigning null leaves a reference that yields null
     * rather than no reference.
     */
    var wKBaseMaterialViewCompat: WKBaseMaterialViewCompat?
        @JvmName("getWKBaseMaterialViewCompat")
        get() {
            return wkBaseMaterialViewCompatRef?.get()
        }
        @JvmName("setWKBaseMaterialViewCompat")
        set(wkBaseMaterialViewCompat) {
            wkBaseMaterialViewCompatRef = WeakReference(wkBaseMaterialViewCompat)
        }

    var customMaterialView: ICustomMaterialView? = null

    var context: Context?
        get() {
            return contextReference?.get()
        }
        set(context) {
            contextReference = WeakReference(context)
        }


    fun setMaterialIncentiveListener(materialIncentiveListenerProxy: OnMaterialIncentiveListenerProxy) {
        this.materialIncentiveListenerProxy = materialIncentiveListenerProxy
    }

    /**
     * The cast is unchecked, so the caller picks T and a wrong choice only fails where the result
     * is used as that type.
     */
    fun <T : FluytManager.IFetchCallBack> getFetchCallback(): T? = fetchCallback as T?

    fun setFetchCallback(fetchCallback: FluytManager.IFetchCallBack) {
        this.fetchCallback = fetchCallback
    }


    fun getReferencedMaterialViewCompat(): ArmadaViewCompat? {
        return materialViewCompat?.get()
    }

    fun setMaterialViewCompat(viewCompat: ArmadaViewCompat) {
        materialViewCompat = WeakReference(viewCompat)
    }

    var parentView: WeakReference<ViewGroup>? = null

    fun getReferencedParentView(): ViewGroup? {
        return parentView?.get()
    }

    fun setParentView(viewGroup: ViewGroup) {
        parentView = WeakReference(viewGroup)
    }

    /**
     * Initializers run in declaration order, so this must stay below the field's null initializer
     * or the constructor argument would be overwritten.
     */
    init {
        this.fetchCallback = fetchCallback
    }


    fun clear() {
        adSpace = -1
        fetchCallback = null
        if (materialClickListenerProxy != null) {
            materialClickListenerProxy!!.clearListener()
            materialClickListenerProxy = null
        }
        if (materialCloseListenerProxy != null) {
            materialCloseListenerProxy!!.clearListener()
            materialCloseListenerProxy = null
        }
        if (materialIncentiveListenerProxy != null) {
            // clearListener on the incentive proxy drops its wrapped listener, so anything still
            // holding the proxy receives no-op callbacks afterwards.
            materialIncentiveListenerProxy!!.clearListener()
            materialIncentiveListenerProxy = null
        }
        if (null != contextReference) {
            // The weak references are cleared rather than nulled, so the reference objects stay
            // but every referenced getter then returns null.
            contextReference!!.clear()
        }
        if (materialViewCompat != null) {
            materialViewCompat!!.clear()
        }
        if (wkBaseMaterialViewCompatRef != null) {
            wkBaseMaterialViewCompatRef!!.clear()
        }
        // The custom view is held strongly, so it must be nulled to release it.
        if (customMaterialView != null) {
            customMaterialView = null
        }
        if (parentView != null) {
            parentView!!.clear()
        }
    }
}

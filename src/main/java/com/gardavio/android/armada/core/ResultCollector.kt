/*
 * Stores clickable elements at three levels and, when a loader produces a material, passes the
 * most specific set to that material.
 */
package com.gardavio.android.armada.core

import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.request.BaseAdLoader
import java.util.concurrent.ConcurrentHashMap

/**
 * The clickable elements of a space's materials: per loader from the ad config, per loader type or
 * for the whole space from the app. A material handed out gets the most specific ones.
 */
class ResultCollector {

    private class ClickViews(val elements: List<MtrVElm>, val canClickAll: Boolean)

    private val byLoader = ConcurrentHashMap<BaseAdLoader, ClickViews>()
    private val byType = ConcurrentHashMap<String, ClickViews>()
    private var byDefault: ClickViews? = null

    fun bindClickViews(loader: BaseAdLoader, elements: List<MtrVElm>, canClickAll: Boolean) {
        // The list is copied, so later changes to the caller's list do not reach stored entries.
        byLoader[loader] = ClickViews(ArrayList(elements), canClickAll)
    }

    /** Elements the app sets, for one loader type or, without a type name, for all. */
    fun setClickViews(typeName: String?, elements: List<MtrVElm>, canClickAll: Boolean) {
        val views = ClickViews(ArrayList(elements), canClickAll)
        if (typeName == null) {
            byDefault = views
        } else {
            byType[typeName] = views
        }
    }

    fun record(loader: BaseAdLoader, material: BaseMaterial) {
        // A loader's own set wins over its type's set, which wins over the default; when none is
        // set, onMaterialElements is not called. For example, a loader without its own set whose
        // type has one gets the type's set.
        val views = byLoader[loader] ?: byType[loader.loaderType.getTypeName()] ?: byDefault ?: return
        material.onMaterialElements(views.elements, views.canClickAll)
    }
}

/*
 * Keeps the registered loader types in a concurrent set, and the controllers that have had types
 * assigned. A newly registered type pushes a fresh copy of all types to every known controller.
 * onTypesAssigned enlists a controller and initializes the platform of each of its workable types.
 * A controller hears only of types registered after its first onTypesAssigned call.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.gardavio.android.armada.api.IMaterialLoaderType
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The loader types of the ad networks in the app. Sources load through the registered types, and
 * learn of types registered after them.
 */
object LoaderTypeRegistry {

    private val types = CopyOnWriteArraySet<IMaterialLoaderType>()
    private val controllers = CopyOnWriteArrayList<MaterialCacheController>()

    @JvmStatic
    fun register(type: IMaterialLoaderType) {
        // add returns false for a type already present, so registering it again notifies no one.
        if (types.add(type)) {
            val all = getTypes()
            for (controller in controllers) {
                controller.updateLoaderTypes(all)
            }
        }
    }

    @JvmStatic
    fun getTypes(): Set<IMaterialLoaderType> = HashSet(types)

    /** Starts the type's network SDK before its first loader is made. */
    @JvmStatic
    fun initType(context: Context, type: IMaterialLoaderType) {
        val platform = type.getPlatform()
        // The platform is initialized only once; types that share a platform skip it after the
        // first.
        if (!platform.isInitialized()) {
            platform.initialize(context)
        }
    }

    /** A source got its types: their SDKs are started, and the source hears of later types. */
    @JvmStatic
    fun onTypesAssigned(context: Context, controller: MaterialCacheController, assigned: Set<IMaterialLoaderType>) {
        if (!controllers.contains(controller)) {
            controllers.add(controller)
        }
        for (type in assigned) {
            // Types that can't work are skipped, so their platforms are not initialized here.
            if (type.canWork()) {
                initType(context, type)
            }
        }
    }
}

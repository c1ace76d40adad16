package com.gardavio.android.armada.impl

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Holds the embedded materials of the networks from their load to their destroy, so that a
 * material whose SDK keeps only weak references to its listeners stays alive while it is in use.
 */
class EmbeddedMaterialRegistry private constructor() {

    private val materials = CopyOnWriteArraySet<EmbeddedMaterialImpl>()

    fun add(material: EmbeddedMaterialImpl) {
        materials.add(material)
    }

    fun remove(material: EmbeddedMaterialImpl) {
        materials.remove(material)
    }

    companion object {
        @JvmStatic
        val instance = EmbeddedMaterialRegistry()
    }
}

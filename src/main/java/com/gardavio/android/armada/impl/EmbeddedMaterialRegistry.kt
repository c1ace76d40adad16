/*
 * Keeps a single set of embedded materials, shared across the process, that remove takes entries
 * from.
 */
package com.gardavio.android.armada.impl

import java.util.concurrent.CopyOnWriteArraySet

/**
 * The embedded materials of the networks: a material leaves it at its destroy (nothing in the tree
 * adds one).
 */
class EmbeddedMaterialRegistry private constructor() {

    /**
     * Copy-on-write, so a removal may run while another thread iterates the set.
     */
    private val materials = CopyOnWriteArraySet<EmbeddedMaterialImpl>()

    fun remove(material: EmbeddedMaterialImpl) {
        materials.remove(material)
    }

    companion object {
        @JvmStatic
        val instance = EmbeddedMaterialRegistry()
    }
}

/*
 * Keeps three lists of listeners, for ready, load and show events, and notifies them with an
 * ArmadaInfo built from the event's material (its slot id and ad unit id). Each notify builds the
 * info once and calls build() on it separately for every listener.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.core.BaseMaterial

object CallbackRegistry {

    private val readyListeners = mutableListOf<ArmadaReadyListener>()
    private val loadListeners = mutableListOf<ArmadaLoadListener>()
    private val showListeners = mutableListOf<ArmadaShowListener>()

    fun notifyReady(material: BaseMaterial) {
        val info = InfoFactory.buildInfo(material)
        // Iterating over a copy lets listeners add or remove listeners during a callback without
        // disturbing this loop.
        readyListeners.toList()
            .forEach {
                it.onReady(material, info.build())
            }
    }

    /**
     * There is no duplicate check, so a listener added twice is called twice per event.
     */
    fun addReadyListener(listener: ArmadaReadyListener) {
        readyListeners.add(listener)
    }

    /**
     * Removes one occurrence and returns whether it was present.
     */
    fun removeReadyListener(listener: ArmadaReadyListener) = readyListeners.remove(listener)

    fun notifyLoad(material: BaseMaterial) {
        val info = InfoFactory.buildInfo(material)
        loadListeners.toList()
            .forEach {
                it.onLoad(material, info.build())
            }
    }

    fun addLoadListener(listener: ArmadaLoadListener) {
        loadListeners.add(listener)
    }

    fun removeLoadListener(listener: ArmadaLoadListener) = loadListeners.remove(listener)

    fun notifyShow(material: BaseMaterial) {
        val info = InfoFactory.buildInfo(material)
        showListeners.toList()
            .forEach {
                it.onShow(material, info.build())
            }
    }

    fun addShowListener(listener: ArmadaShowListener) {
        showListeners.add(listener)
    }

    fun removeShowListener(listener: ArmadaShowListener) = showListeners.remove(listener)

    interface ArmadaReadyListener {
        fun onReady(material: BaseMaterial, info: ArmadaInfo)
    }

    interface ArmadaLoadListener {
        fun onLoad(material: BaseMaterial, info: ArmadaInfo)
    }

    interface ArmadaShowListener {
        fun onShow(material: BaseMaterial, info: ArmadaInfo)
    }

    object InfoFactory {

        fun buildInfo(material: BaseMaterial): ArmadaInfo {
            val info = ArmadaInfo()
            info.setSlotId(material.slotId)
            info.setAdUnitId(material.adUnit.id)

            return info
        }

    }

}

/*
 * A strip is added into a container, paused and resumed on demand, and reports each refresh to a
 * StripRefreshListener.
 */
package com.gardavio.android.armada.api

import android.view.ViewGroup

/**
 * A banner material that refreshes itself inside a container.
 */
interface IStripMaterial : IMaterial {
    var label: String?

    fun isRefreshSuccess(): Boolean

    fun addStrip(container: ViewGroup)

    fun resume()

    fun pause()

    fun setRefreshListener(listener: StripRefreshListener)
}

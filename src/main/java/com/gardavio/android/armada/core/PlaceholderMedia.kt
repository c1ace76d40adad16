/*
 * Media for a material the network draws itself: there is no view, and nothing to load, cut or
 * release.
 */
package com.gardavio.android.armada.core

import android.view.View
import com.gardavio.android.armada.impl.ISSPMedia

/**
 * The media of a material that draws itself elsewhere: there is none.
 */
class PlaceholderMedia : ISSPMedia {
    override fun getMediaView(): View? = null

    override fun loadMedia() {}

    override fun supportCut(): Boolean = false

    override fun recycle() {}
}

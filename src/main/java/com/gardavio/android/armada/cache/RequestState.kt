/*
 * Mutable holder linking a request's url, target, path and thumbnail with a HashSet of
 * EmbeddedMaterialAd listeners.
 */
package com.gardavio.android.armada.cache

import android.graphics.Bitmap
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import java.util.HashSet

class RequestState {

    var url: String? = null
    var target: MtrImT? = null
    var path: String? = null
    var thumbnail: Bitmap? = null
    var listeners = HashSet<EmbeddedMaterialAd>()
}

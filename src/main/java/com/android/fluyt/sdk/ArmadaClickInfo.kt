/*
 * A plain holder of mutable fields, filled by its caller and read once armada is available.
 */
package com.android.fluyt.sdk

import com.gardavio.android.armada.api.MtrVElm

/** The clickable parts of an ad space's materials, set before armada was plugged in. */
class ArmadaClickInfo {
    var adSpace = 0

    /** Only materials of this loader type; null for all. */
    var loaderType: String? = null
    var elements: List<MtrVElm>? = null
    var canClickWholeView = false
}

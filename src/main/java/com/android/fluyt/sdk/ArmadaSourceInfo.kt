/*
 * A plain holder of one ad space's pending request: the space, the count, the size, the type and
 * the internal flag.
 */
package com.android.fluyt.sdk

import com.gardavio.android.armada.api.StrS

/** An ad space's source asked for before armada was plugged in; created when it is. */
class ArmadaSourceInfo {
    var space = 0
    var count = 0
    var size: StrS? = null

    /** 1 embedded, 2 popup, 3 strip, 4 incentive. */
    var sourceType = 0
    var internal = false
}

package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.request.BaseAdLoader

/**
 * The dispatcher of a preload on a space whose config asks for serial loading: materials are handed
 * out strictly in the group's order, waiting for each loader in turn, and no price is awaited.
 */
class PreloadDispatcher(
    placement: AdSession,
    autoRefill: Boolean,
    timeoutSeconds: Int,
    scheduler: MaterialCacheController,
    units: List<BaseAdLoader>,
    threshold: Int
) : CacheDispatcher(placement, true, autoRefill, timeoutSeconds, scheduler, units, threshold, false)

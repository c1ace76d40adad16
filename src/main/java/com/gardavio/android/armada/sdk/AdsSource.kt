package com.gardavio.android.armada.sdk

/**
 * The per-space source as [MaterialLoadTask] names it.
 */
typealias AdsSource = MaterialCacheController

/**
 * A task's delay ran out. A source serves [MaterialLoader]s only, so a task is never its current
 * request and nothing is restarted.
 */
@Suppress("UNUSED_PARAMETER")
fun AdsSource.onLoadTimeout(task: MaterialLoadTask) {
}

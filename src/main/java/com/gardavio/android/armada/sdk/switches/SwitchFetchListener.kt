/*
 * Declares the one callback through which switch-config fetches are requested.
 */
package com.gardavio.android.armada.sdk.switches

/**
 * Asked to fetch the switch config; force skips the update policy.
 */
interface SwitchFetchListener {
    fun onFetch(force: Boolean)
}

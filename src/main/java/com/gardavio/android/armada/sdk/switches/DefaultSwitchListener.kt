/*
 * Passes a forced fetch straight to the updater, and lets an unforced one go through the updater's
 * policy check first.
 */
package com.gardavio.android.armada.sdk.switches

/**
 * Fetches through [SwitchConfigUpdater], following its update policy unless forced.
 */
class DefaultSwitchListener : SwitchFetchListener {
    override fun onFetch(force: Boolean) {
        if (force) {
            SwitchConfigUpdater.forceFetch()
        } else {
            SwitchConfigUpdater.fetchIfAllowed()
        }
    }
}

/*
 * An empty per-load hook for the MoPub loaders; calling it has no effect.
 */
package com.gardavio.android.armada.impl.mopub

/**
 * Settings the MoPub loaders apply once the SDK is initialized, before each load. The app sets
 * none, so the SDK stays as initialized.
 */
object MoPubBannerConfig {

    @JvmStatic
    fun prepare() {
    }
}

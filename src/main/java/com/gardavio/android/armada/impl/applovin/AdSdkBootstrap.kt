/*
 * A single instance whose prepare asks the SDK for its instance. With no host context yet it does
 * nothing, and a later call tries again.
 */
package com.gardavio.android.armada.impl.applovin

import com.applovin.sdk.AppLovinSdk
import com.gardavio.android.armada.impl.ArmadaInitializer

/**
 * Starts the AppLovin SDK with the host's context: the SDK starts when its instance is first asked for.
 */
class AdSdkBootstrap private constructor() {

    fun prepare() {
        val context = ArmadaInitializer.getHostContext() ?: return
        AppLovinSdk.getInstance(context)
    }

    companion object {
        @JvmStatic
        val instance = AdSdkBootstrap()
    }
}

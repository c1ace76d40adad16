/*
 * Returns early while armada has no host context, so a load before initialization starts nothing
 * and a later call tries again.
 */
package com.gardavio.android.armada.impl.cms

import com.gardavio.android.armada.impl.AdPlatform
import com.gardavio.android.armada.impl.ArmadaInitializer

/**
 * Starts the cms SDK (MobAds) before a load, once the host's context is known.
 */
object CmsSdkInitializer {

    @JvmStatic
    fun ensureInitialized() {
        val context = ArmadaInitializer.getHostContext() ?: return
        AdPlatform.CMS.initialize(context)
    }
}

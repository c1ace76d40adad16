package com.gardavio.android.armada.impl

import android.content.Context
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * How the host plugs armada in, and what the network loaders read of it.
 */
object ArmadaInitializer {

    @JvmField
    var sArmada: IArmada? = null

    /** Id of a test device the AdMob loaders ask test ads for; null for none. */
    @JvmField
    var admobDeviceId: String? = null

    val sDataCollect: IArmadaDataCollector?
        get() = ArmadaManager.sDataCollect

    /** The host's application context; armada must be initialized. */
    @get:JvmName("hostContextValue")
    val hostContext: Context
        get() = checkNotNull(ArmadaManager.sHostContext)

    @JvmStatic
    fun getHostContext(): Context? = ArmadaManager.sHostContext

    /**
     * Plugs the armada in: context is where armada's resources come from, hostContext the host app.
     */
    @JvmStatic
    fun initialize(
        armada: IArmada, context: Context, hostContext: Context,
        collector: IArmadaDataCollector?, utility: IUtility?
    ) {
        sArmada = armada
        ArmadaManager.initialize(context, hostContext, collector, utility)
    }
}

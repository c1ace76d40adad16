/*
 * Keeps the host's armada and test device id in static fields, and reads the data collector and
 * context from ArmadaManager on each access so they follow the manager. initialize must run before
 * hostContext is read, because that getter throws while the manager has no context.
 */
package com.gardavio.android.armada.impl

import android.content.Context
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.LoaderTypeRegistry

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

    /**
     * Returns null before initialization instead of throwing. The JvmName on hostContext keeps the
     * two getters from clashing on the JVM.
     */
    @JvmStatic
    fun getHostContext(): Context? = ArmadaManager.sHostContext

    /**
     * Plugs the armada in: context is where armada's resources come from, hostContext the host app.
     * The networks' loader types are registered, and popups that are no interstitial show in
     * [ArmadaCarrierActivity].
     */
    @JvmStatic
    fun initialize(
        armada: IArmada, context: Context, hostContext: Context,
        collector: IArmadaDataCollector?, utility: IUtility?
    ) {
        sArmada = armada
        val types = StrLDTP.values().asList() + PpLDTP.values() + IcLDTP.values() + EbLDTP.values() +
            NotificationMaterialLoaderType.values()
        // Registered before ArmadaManager.initialize, so the types are known by the time it runs.
        types.forEach { LoaderTypeRegistry.register(it) }
        ArmadaManager.sPopupDisplay = CarrierPopupDisplay
        ArmadaManager.initialize(context, hostContext, collector, utility)
    }
}

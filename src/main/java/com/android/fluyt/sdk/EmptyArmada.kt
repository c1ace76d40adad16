/*
 * Stands in for armada. The consent flag is stored on Fluyt, so it survives until a real armada
 * reads it. Every view factory returns null, so callers must cope with having no view. Manager
 * calls go to Fluyt's shared manager.
 */
package com.android.fluyt.sdk

import android.view.View
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialImageView
import com.gardavio.android.armada.api.IMaterialMediaView
import com.gardavio.android.armada.api.IMaterialView
import com.gardavio.android.armada.api.IMaterialViewStyle

/**
 * Fluyt's armada until one is plugged in: its manager records what is asked of it, the consent is
 * kept for the plug-in, and it has no views.
 */
class EmptyArmada : IArmada {

    /**
     * Returns Fluyt's single manager, so the requests made now reach the same object that is used
     * later.
     */
    override fun getArmadaManager(): IArmadaManager = Fluyt.armadaManager

    /**
     * Ignored, because there is no armada to configure.
     */
    override fun setDebugMode(debug: Boolean) {}

    override fun allowPersonalizedMaterial(allowed: Boolean) {
        // Stored on Fluyt as 1 or 0. The getter below counts only 1 as allowed, so any other value
        // Fluyt holds reads as not allowed.
        Fluyt.mAllowPersonalizedMaterial = if (allowed) 1 else 0
    }

    override fun allowPersonalizedMaterial(): Boolean = Fluyt.mAllowPersonalizedMaterial == 1

    /**
     * All the factories return null, so callers must null-check before adding a view.
     */
    override fun createMaterialView(style: IMaterialViewStyle): IMaterialView? = null

    override fun createMaterialMediaView(): IMaterialMediaView? = null

    override fun createMaterialImageView(): IMaterialImageView? = null

    override fun registerCustomMaterialView(view: ICustomMaterialView, material: IEmbeddedMaterial): View? = null

    override fun registerCustomMaterialView(
        view: ICustomMaterialView,
        material: IEmbeddedMaterial,
        ratio: Float
    ): View? = null
}

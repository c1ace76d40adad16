/*
 * Falls back to the account's enter bean whenever no material was set. It replaces the base load
 * check for a space with a backup config by checks of init status and network only.
 */
package com.dorvitec.business.func.material.enter

import com.android.fluyt.sdk.Fluyt
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

/**
 * The enter (opening) material: the splash requests it, the main screen shows it. Its space is the
 * account's enter space unless the splash names another.
 */
class EnterMaterial : AbstractWKBaseMaterial() {

    override fun getMaterial(): AccountConfig.MaterialBean? = super.getMaterial() ?: wwkk.account().material?.enter

    /**
     * Needs getMaterial() to be non-null, from setMaterial or the account's enter bean, because of
     * the !!.
     */
    fun hasBackupConfig(): Boolean = Fluyt.armadaManager.hasBackupMaterialConfig(getMaterial()!!.davinciId)

    // a space with a backup config loads before the app has its token
    override fun canLoadAd(): String = when {
        // Order matters here. Without a backup config the base check alone decides; with one, an
        // uninitialized wwkk is reported ahead of a missing network, so starting offline gives the
        // initializing reason.
        !hasBackupConfig() -> super.canLoadAd()
        wwkk.initStatus() == wwkk.WKBaseInitStatus.NONE -> FluytManager.CHECK_SHOW_STATUS_WKBASE_INITIALIZING
        !Utils.isNetworkAvailable(wwkk.app()) -> FluytManager.CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE
        else -> FluytManager.CHECK_SHOW_STATUS_SUCCESS
    }
}

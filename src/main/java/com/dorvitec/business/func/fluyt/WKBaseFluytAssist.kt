/*
 * Implements Fluyt's assist interface by forwarding each question to the business layer. The debug
 * flag, backup configs and token come from wwkk, data points go through wwkk.dp(), the collection
 * switch comes from PrivacyPolicyHelper, the server from ServerLocator, and the version code from
 * the app.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import com.android.fluyt.api.IFluytAssist
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import com.policy.components.info.PrivacyPolicyHelper

/** The business layer's side of Fluyt: its data points, configs, consent, server and token. */
class WKBaseFluytAssist : IFluytAssist {

    // the business layer's data points are started by initWKBaseApp before Fluyt
    override fun initializeDP(context: Context) {}

    override fun debugMode(): Boolean = wwkk.isDebug

    /**
     * Both backup maps are read through wwkk.ibc() on every access; nothing is cached here.
     */
    override val backupMaterialConfigs: Map<Int, String>?
        get() = wwkk.ibc().backupMaterialConfigs

    override val backupFunctionConfigs: Map<Int, String>?
        get() = wwkk.ibc().backupFunctionConfigs

    override fun record(event: String, params: Map<String, Any>) {
        wwkk.dp().record(event, params)
    }

    override fun recordFirebase(event: String, params: Map<String, Any>?) {
        // A null map goes to the single-argument recordFroFirebase, so recordForFirebase is never
        // handed null.
        if (params == null) wwkk.dp().recordFroFirebase(event) else wwkk.dp().recordForFirebase(event, params)
    }

    override fun optionalUsageEnabled(): Boolean = PrivacyPolicyHelper.getInst(wwkk.app()).isDPCollectEnabled

    override fun getServerAddress(): String? = ServerLocator.getServerAddress()

    override fun getToken(): String? = wwkk.getToken()

    override fun getVersionCode(): Int = Utils.getVersionCode(wwkk.app())
}

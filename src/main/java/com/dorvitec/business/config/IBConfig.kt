/*
 * The app implements this. It supplies backup configs, policy links, the server address for each
 * region, polling, public keys and flags.
 */
package com.dorvitec.business.config

import com.dorvitec.business.dpro.IWKBasePolling
import com.dorvitec.business.locating.IServerAddress
import com.dorvitec.business.locating.Region
import com.policy.components.info.IRegionURL

/**
 * What the app tells the business layer about itself; handed to wwkk.Ext.initWKBaseApp.
 */
interface IBConfig {

    /**
     * Receives the user's choice on personalized usage collection.
     */
    fun allowPersonalizedUsageCollect(allow: Boolean)

    /** Function configs to use until the server's arrive, by ad space. */
    val backupFunctionConfigs: HashMap<Int, String>?

    /** Material configs to use until the server's arrive, by ad space. */
    val backupMaterialConfigs: HashMap<Int, String>?

    val privacyPolicyURL: IRegionURL?

    val userAgreementURL: IRegionURL?

    fun getServerAddress(region: Region): IServerAddress

    val appName: String?

    /** The token of an app version from before this SDK, taken over at the first activation. */
    val loginToken: String?

    val feedBackEmailAddress: String?

    val wkBasePolling: IWKBasePolling?

    val validPublicKey: ArrayList<String>?

    fun targetAppBuildTime(): String

    /**
     * Whether the user is a VIP.
     */
    val isVip: Boolean
}

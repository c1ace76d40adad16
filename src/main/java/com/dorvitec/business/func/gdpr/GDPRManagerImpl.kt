/*
 * Connects the GDPR manager interface to PrivacyPolicyHelper for the running application.
 * registerInstance creates one shared instance and hands it to wwkk.Ext. init sets the helper's
 * dev mode from the debug flag and initializes it with a PrivacyPolicyAssistImpl, so it should run
 * before the queries that read acceptance, collection or dialog state from the helper.
 */
package com.dorvitec.business.func.gdpr

import com.policy.components.info.PrivacyPolicyHelper
import com.policy.components.info.util.DevMode
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.wwkk

class GDPRManagerImpl private constructor() : GDPRManager {

    companion object {

        @Volatile
        private var instance: GDPRManagerImpl? = null

        fun registerInstance() {
            wwkk.Ext.setGdprManager(
                instance ?: synchronized(this) {
                    instance ?: GDPRManagerImpl().also {
                        instance = it
                    }
                }
            )
        }
    }

    override fun isUserAcceptedPrivacyPolicy() =
        PrivacyPolicyHelper.getInst(wwkk.app()).isAccepted

    override fun isDPCollectEnabled() =
        PrivacyPolicyHelper.getInst(wwkk.app()).isDPCollectEnabled

    override fun init() {
        DevMode.setSEnable(wwkk.isDebug)
        PrivacyPolicyHelper.initialize(wwkk.app(), PrivacyPolicyAssistImpl())
    }

    override fun canShowPolicyGuideDialog(): Boolean {
        return PrivacyPolicyHelper.getInst(wwkk.app()).needShow()
    }

    override fun createCustomGDPRLayoutAssist(name: String): CustomGDPRLayoutAssist {
        // Only the privacy policy dialog name gets a decrypted prefix; any other name is used
        // unchanged.
        val actualName = when (name) {
            DPConst.PRIVACY_POLICY_DIALOG -> StringFog.decrypt("") + DPConst.PRIVACY_POLICY_DIALOG
            else -> name
        }
        return CustomGDPRLayoutAssist(wwkk.app().applicationContext, actualName)
    }

    override fun createCustomGDPRSettingAssist(): CustomGDPRSettingAssist {
        return CustomGDPRSettingAssist(wwkk.app().applicationContext)
    }
}

/*
 * Gives PrivacyPolicyHelper the callbacks it needs: consent choices go to Fluyt and the ibc
 * component, analytics records go to the dp recorder, and app name, feedback email and policy URLs
 * are read from ibc.
 */
package com.dorvitec.business.func.gdpr

import com.android.fluyt.sdk.Fluyt
import com.policy.components.info.IPrivacyPolicyAssist
import com.policy.components.info.IRegionURL
import com.dorvitec.business.wwkk

class PrivacyPolicyAssistImpl : IPrivacyPolicyAssist {

    override fun allowPersonalizedMaterial(allow: Boolean) {
        Fluyt.allowPersonalizedMaterial(allow)
    }

    override fun allowPersonalizedDPCollect(allow: Boolean) {
        wwkk.ibc().allowPersonalizedUsageCollect(allow)
    }

    override fun recordDP(type: String, eventName: String, value: String) {
        wwkk.dp().recordByType(type, eventName, value)
    }

    override fun recordDP(type: String, eventName: String, value: Map<String, Any>) {
        wwkk.dp().recordByType(type, eventName, value.toMutableMap())
    }

    /**
     * A missing app name or feedback email is returned as an empty string rather than null.
     */
    override fun getAppName(): String {
        return wwkk.ibc().appName ?: ""
    }

    override fun getFeedBackEmailAddress(): String {
        return wwkk.ibc().feedBackEmailAddress ?: ""
    }

    /**
     * Throws NullPointerException when ibc has no URL set, so both URLs must be configured before
     * the helper asks for them.
     */
    override fun getPrivacyPolicyURL(): IRegionURL {
        return wwkk.ibc().privacyPolicyURL!!
    }

    override fun getUserAgreementURL(): IRegionURL {
        return wwkk.ibc().userAgreementURL!!
    }

    override fun selectCountryRegion(country: String, region: String) {

    }
}

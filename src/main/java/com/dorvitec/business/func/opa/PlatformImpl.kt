/*
 * Implements the platform interface the opa library calls for app, user, region, experiment and
 * analytics data, by forwarding each member to the wwkk accessors and the locating and utility
 * helpers. Most members read their value again on every access rather than caching it, so they
 * reflect the current account and server state.
 */
package com.dorvitec.business.func.opa

import com.cloud.opa.platform.IPlatform
import com.nip.p.TrustMeta
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.locating.Region
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.RegionHelper
import com.dorvitec.business.utils.TrustUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

class PlatformImpl : IPlatform {

    override val token: String? get() = wwkk.getToken()

    override val userId: String? get() = wwkk.opa().userId

    override val appName: String get() = wwkk.app().packageName

    /**
     * The numeric version code is turned into a string, so the value is the code, not a version
     * name.
     */
    override val appVersion: String get() = Utils.getVersionCode(wwkk.app().applicationContext).toString()

    /**
     * The test region is returned only when the test server is enabled and the locator, queried
     * with true, reports US; any other combination falls through to the normal opa region.
     */
    override fun getRegion(): String {
        if (wwkk.opa().isTestServerEnabled) {
            if (ServerLocator.getServerRegion(true) == Region.US) {
                return RegionHelper.Opa.getTestRegion()
            }
        }
        return RegionHelper.Opa.getRegion()
    }

    override fun getServerAddress(): String = ServerLocator.getServerAddress()

    override fun getCompassValue(key: String, defaultValue: String): String {
        // For one fixed key the caller's default is replaced by the account's opa pull switch as
        // "true" or "false". For every other key the caller's default is passed on unchanged to
        // the A/B test lookup.
        return wwkk.abtest().getParamStringValue(key, if (StringFog.decrypt("") == key) wwkk.account().opa.isOpaPullSwitch.toString() else defaultValue)
    }

    override val experimentMark: String get() = wwkk.abtest().experimentMark

    override val channelCode: String? get() = wwkk.getChannelCode()

    override val recommendChannel: String get() = wwkk.getRecommendChannelCode()

    override fun isVip(): Boolean = wwkk.ibc().isVip

    override fun getAdsVersion(): String {
        return StringFog.decrypt("")
    }

    override fun record(type: String, name: String, params: Map<String, Any>?) {
        // A null map means nothing is recorded at all, while an empty map is still recorded.
        if (params == null) return
        // toMutableMap hands the recorder a new mutable copy, so the caller's map itself is not
        // modified.
        wwkk.dp().recordByType(type, name, params.toMutableMap())
    }

    override val trustMeta: TrustMeta?
        get() = TrustUtils.getMetaFromAccount()

}

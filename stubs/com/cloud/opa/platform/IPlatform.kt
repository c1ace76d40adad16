// Stands in for the push platform of the maker's cloud libraries: what the app tells the platform
// about the device and its user, and where the platform's statistics go (record).
package com.cloud.opa.platform

import com.nip.p.TrustMeta

interface IPlatform {
    val token: String?
    val userId: String?
    val appName: String
    val appVersion: String
    val experimentMark: String
    val channelCode: String?
    val recommendChannel: String
    val trustMeta: TrustMeta?

    fun getRegion(): String

    fun getServerAddress(): String

    /** An A/B-tested setting of the platform. */
    fun getCompassValue(key: String, defaultValue: String): String

    fun isVip(): Boolean

    fun getAdsVersion(): String

    fun record(type: String, name: String, params: Map<String, Any>?)
}

/*
 * Gson-mapped model of an ad configuration response. It holds top-level settings plus two arrays
 * of AdInfo groups, a primary list and a backup list, and each group holds PlatformConfig entries
 * with per-platform caching, pacing and click limits. Every field is a mutable var with an
 * initializer, and that default stays in place whenever the JSON omits the key. PlatformConfig
 * also carries a companion of fixed key strings.
 */
package com.gardavio.android.armada.http

import com.google.gson.annotations.SerializedName
import com.torrevio.slice.cut.asmr.StringFog

class AdConfig {

    @SerializedName("version")
    var version: String? = null

    @SerializedName("trans_back")
    var transBack: String? = null

    @SerializedName("exp_tag")
    var expTag: String? = null

    @SerializedName("enable_head_bidding")
    var enableHeadBidding: Boolean = false

    @SerializedName("ad_config_id")
    var adConfigId: Int = 0

    @SerializedName("auto_cache")
    var autoCache: Boolean = false

    @SerializedName("rb_time")
    var rbTime: String? = null

    @SerializedName("rb_limit")
    var rbLimit: String? = null

    @SerializedName("preload_image")
    var preloadImage: Boolean = false

    @SerializedName("info_list")
    var infoList: Array<AdInfo>? = null

    @SerializedName("backup_info_list")
    var backupInfoList: Array<AdInfo>? = null

    /**
     * requesting ad info list serially or parallel
     */
    @SerializedName("serial_load")
    var serialLoad: Boolean = false

    /**
     * The enc flag and the data string are only carried here; nothing in this class reads or
     * transforms data based on enc.
     */
    @SerializedName("enc")
    var enc: Boolean = false

    @SerializedName("data")
    var data: String? = null

    class AdInfo {
        @SerializedName("follow_priority")
        var followPriority: Boolean = false

        @SerializedName("auto_refill")
        var autoRefill: Boolean = false

        @SerializedName("platform_list")
        var platformList: Array<PlatformConfig>? = null

        /**
         * Falls back to defaultTimeout (3) when the JSON has no timeout key.
         */
        @SerializedName("timeout")
        var timeout: Int = defaultTimeout

        companion object {
            /**
             * Private and never reassigned in this class, so every AdInfo starts with a timeout of
             * 3.
             */
            private var defaultTimeout = 3
        }
    }

    /**
     * The companion keys are computed once, by StringFog.decrypt, when PlatformConfig is first
     * initialised. Outside code can only read them through the clickView accessors, because the
     * fields themselves are private.
     */
    class PlatformConfig {
        companion object {
            private var allKey = StringFog.decrypt("")
            private var ctaKey = StringFog.decrypt("")
            private var mvKey = StringFog.decrypt("")
            private var titleKey = StringFog.decrypt("")
            private var descriptionKey = StringFog.decrypt("")
            private var iconKey = StringFog.decrypt("")

            fun clickViewAll(): String = allKey

            fun clickViewCta(): String = ctaKey

            fun clickViewMv(): String = mvKey

            fun clickViewTitle(): String = titleKey

            fun clickViewDescription(): String = descriptionKey

            fun clickViewIcon(): String = iconKey
        }

        @SerializedName("platform")
        var platform: String? = null

        @SerializedName("platform_id")
        var platformId: String? = null

        @SerializedName("cache_time")
        var cacheTime: Int = 0

        @SerializedName("interval")
        var interval: Int = 0

        @SerializedName("frequency")
        var frequency: Int = 0

        @SerializedName("click_interval")
        var clickInterval: Int = 0

        @SerializedName("click_frequency")
        var clickFrequency: Int = 0

        @SerializedName("furion_ecpm")
        var furionEcpm: Double = 0.0

        /**
         * Stays null rather than empty when the JSON has no click_view key, so readers must
         * null-check it.
         */
        @SerializedName("click_view")
        var clickView: Array<String>? = null

        @SerializedName("no_fill_forbid_hours")
        var noFillForbidHours: Int = 0

        @SerializedName("no_fill_forbid_times")
        var noFillForbidTimes: Int = 0

        /**
         * This is the only boolean here that defaults to true, so a platform takes part unless the
         * JSON sets rb_participator to false.
         */
        @SerializedName("rb_participator")
        var rbParticipator: Boolean = true
    }
}

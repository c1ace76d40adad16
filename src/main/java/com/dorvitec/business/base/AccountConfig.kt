/*
 * The account settings, with fields named to match the JSON keys. Each nested class mirrors one
 * section of the JSON. A material entry is used only when isMaterialCanUse accepts it.
 */
package com.dorvitec.business.base

import com.nip.p.TrustMeta

/**
 * The app's account with the SDK, read from the asset account.json at the start (wwkk.account()).
 */
class AccountConfig {

    /** The account's package, the app's name towards the servers. */
    var pkg: String? = null

    /** The channel that the app was given out through, and the one recommended to the servers. */
    var channel: String? = null
    var recommendChannel: String? = null

    /**
     * Null when the JSON has no such section, as for material, abtest and dp.
     */
    var trust: TrustMeta? = null

    var material: Material? = null

    var abtest: ABTest? = null

    var dp: DP? = null

    /**
     * Never null: it falls back to a default Opa whose pull switch is off.
     */
    var opa: Opa = Opa()

    /** An ad space (davinciId) and the kind of material it shows. */
    class MaterialBean {
        // 0 means unset, and isMaterialCanUse needs it to be above 0.
        var davinciId: Int = 0
        // Names a MaterialType, such as "popup". Null or empty makes the bean unusable.
        var type: String? = null
        // Both are kept as strings, just as the JSON gives them.
        var loadCount: String? = null
        var bannerSize: String? = null
    }

    class Material {
        var enter: MaterialBean? = null
        var enterskip: MaterialBean? = null
        var exit: MaterialBean? = null
        var resume: MaterialBean? = null
        /**
         * Ad spaces other than the four named slots.
         */
        var others: List<MaterialBean>? = null
    }

    class ABTest {
        var autoTriggerDivs: ArrayList<String>? = null
    }

    class DP {
        var dp_type: String? = null
    }

    class Opa {
        var isOpaPullSwitch: Boolean = false
    }

    companion object {
        /** A material is used when it names an ad space and its kind. */
        @JvmStatic
        fun isMaterialCanUse(bean: AccountConfig.MaterialBean): Boolean =
            bean.davinciId > 0 && !bean.type.isNullOrEmpty()
    }
}

/*
 * Holds a set of string constants on the companion object, each computed by a StringFog.decrypt
 * call when the class is first initialized and kept for the life of the process.
 */
package com.gardavio.android.armada.sdk.impression

import com.torrevio.slice.cut.asmr.StringFog

class ImpressionConstants {
    companion object {
        /**
         * Unlike the other entries this is a var with a private setter, so only code within
         * ImpressionConstants can replace it after initialization; to outside callers it reads
         * like a constant.
         */
        var createTableSql: String = StringFog.decrypt("")
            private set

        @JvmField val impressionConstA = StringFog.decrypt("")
        @JvmField val impressionConstB = StringFog.decrypt("")
        @JvmField val impressionConstC = StringFog.decrypt("")
        @JvmField val impressionConstD = StringFog.decrypt("")
        @JvmField val impressionConstE = StringFog.decrypt("")
        @JvmField val impressionConstF3 = StringFog.decrypt("")
        @JvmField val impressionConstG = StringFog.decrypt("")
        @JvmField val impressionConstH = StringFog.decrypt("")
        @JvmField val impressionConstI = StringFog.decrypt("")
        @JvmField val impressionConstJ = StringFog.decrypt("")
        @JvmField val impressionConstK = StringFog.decrypt("")
        @JvmField val impressionConstL = StringFog.decrypt("")
        @JvmField val impressionConstM = StringFog.decrypt("")
        @JvmField val impressionConstN = StringFog.decrypt("")
        @JvmField val impressionConstO = StringFog.decrypt("")
        @JvmField val impressionConstP = StringFog.decrypt("")
        @JvmField val impressionConstQ = StringFog.decrypt("")
        @JvmField val impressionConstR = StringFog.decrypt("")
        @JvmField val impressionConstS = StringFog.decrypt("")
        @JvmField val impressionConstT = StringFog.decrypt("")
        @JvmField val impressionConstU = StringFog.decrypt("")
        @JvmField val impressionConstV = StringFog.decrypt("")
        @JvmField val impressionConstW = StringFog.decrypt("")
        @JvmField val impressionConstX = StringFog.decrypt("")
        @JvmField val impressionConstY = StringFog.decrypt("")
        @JvmField val impressionConstZ = StringFog.decrypt("")

        @JvmField val impressionConstUpperA = StringFog.decrypt("")
        @JvmField val impressionConstUpperB = StringFog.decrypt("")
    }
}

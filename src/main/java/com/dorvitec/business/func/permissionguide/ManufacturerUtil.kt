/*
 * Maps Build.MANUFACTURER to one of a fixed set of tag strings by substring match, falling back to
 * MANUFACTURER_NONE. The tags are decrypted once, when the object is first used.
 */
package com.dorvitec.business.func.permissionguide

import android.os.Build
import android.util.Log

import com.torrevio.slice.cut.asmr.StringFog

import java.util.Locale

object ManufacturerUtil {
    val MANUFACTURER_MEIZU = StringFog.decrypt("")
    val MANUFACTURER_XIAOMI = StringFog.decrypt("")
    val MANUFACTURER_HUAWEI = StringFog.decrypt("")
    val MANUFACTURER_OPPO = StringFog.decrypt("")
    val MANUFACTURER_LENOVO = StringFog.decrypt("")
    val MANUFACTURER_ZTE = StringFog.decrypt("")
    val MANUFACTURER_NONE = StringFog.decrypt("")
    val MANUFACTURER_SMARTISAN = StringFog.decrypt("")

    fun getManufactory(): String{
        var manufactory = MANUFACTURER_NONE
        var manufacturer: String = Build.MANUFACTURER
        // Locale.ROOT keeps the lowercasing independent of the device language, and because
        // contains is case-sensitive, a tag with uppercase letters could never match.
        manufacturer = manufacturer.lowercase(Locale.ROOT)
        Log.d(StringFog.decrypt(""), StringFog.decrypt("") + manufacturer)
        // The first tag contained in the name wins, so if one tag is also contained in another
        // manufacturer's name, the order of these checks decides the result.
        if (manufacturer.contains(MANUFACTURER_MEIZU)) {
            manufactory = MANUFACTURER_MEIZU
        } else if (manufacturer.contains(MANUFACTURER_XIAOMI)) {
            manufactory = MANUFACTURER_XIAOMI
        } else if (manufacturer.contains(MANUFACTURER_HUAWEI)) {
            manufactory = MANUFACTURER_HUAWEI
        } else if (manufacturer.contains(MANUFACTURER_OPPO)) {
            manufactory = MANUFACTURER_OPPO
        } else if (manufacturer.contains(MANUFACTURER_LENOVO)) {
            manufactory = MANUFACTURER_LENOVO
        } else if (manufacturer.contains(MANUFACTURER_ZTE)) {
            manufactory = MANUFACTURER_ZTE
        } else if (manufacturer.contains(MANUFACTURER_SMARTISAN)) {
            manufactory = MANUFACTURER_SMARTISAN
        }
        return manufactory
    }
}

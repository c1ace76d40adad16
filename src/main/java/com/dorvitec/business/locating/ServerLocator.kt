package com.dorvitec.business.locating

import com.dorvitec.business.config.SettingId
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utility
import com.dorvitec.business.wwkk
import java.util.Locale

/**
 * Chooses the region whose servers (IBConfig.getServerAddress) the device talks to: the region of
 * its country, kept from the last activation on, so that it stays with the server that knows its
 * token.
 */
object ServerLocator {

    // the EU countries, Iceland, Liechtenstein and Norway
    private val EEA_COUNTRIES = setOf(
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
        "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO"
    )

    /**
     * The region of the device's country; with [recorded], the one recorded at the last
     * activation, where there is one.
     */
    fun getServerRegion(recorded: Boolean): Region {
        if (recorded) {
            val name = SharePreUtils.getInstance().getStringValue(SettingId.SERVER_REGION)
            Region.values().firstOrNull { it.name == name }?.let { return it }
        }
        val country = Utility.getCountryCode(wwkk.app()).uppercase(Locale.US)
        return when (country) {
            "US" -> Region.US
            in EEA_COUNTRIES -> Region.EEA
            else -> Region.OTHER
        }
    }

    /** Records the device's region; [overwrite] replaces one recorded before. */
    fun recordServerRegion(overwrite: Boolean) {
        val prefs = SharePreUtils.getInstance()
        if (overwrite || prefs.getStringValue(SettingId.SERVER_REGION) == null) {
            prefs.setStringValue(SettingId.SERVER_REGION, getServerRegion(false).name)
        }
    }

    fun getServerAddress(): String = serverAddress().serverAddress

    fun getCDNServerAddress(): String = serverAddress().cdnServerAddress

    internal fun serverAddress(): IServerAddress = wwkk.ibc().getServerAddress(getServerRegion(true))
}

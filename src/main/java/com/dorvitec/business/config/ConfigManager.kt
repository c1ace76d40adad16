package com.dorvitec.business.config

import com.dorvitec.business.utils.Utils

/**
 * The config files that ship with the app (assets).
 */
object ConfigManager {

    /** The content of the config file [name], null where there is none. */
    fun getConfig(name: String): String? = Utils.getFromAssets(name)
}

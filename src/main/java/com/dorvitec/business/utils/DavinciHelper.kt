package com.dorvitec.business.utils

import com.dorvitec.business.locating.ServerLocator

/**
 * The app's back-end server (ServerLocator's choice of IBConfig.getServerAddress).
 */
object DavinciHelper {

    fun getDomain(): String? = ServerLocator.getServerAddress()

    // also read as a property
    val domain: String?
        @JvmName("domain") get() = getDomain()

    fun getServerPort(https: Boolean): Int =
        ServerLocator.serverAddress().let { if (https) it.httpsPort else it.httpPort }
}

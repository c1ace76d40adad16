package com.dorvitec.business.utils

import com.dorvitec.business.locating.ServerLocator

/**
 * The app's back-end server (ServerLocator's choice of IBConfig.getServerAddress). Its domain is a host
 * (or host:port) without scheme: the activation client takes it so, and anti-cheat puts its scheme before it.
 */
object DavinciHelper {

    fun getDomain(): String? = ServerLocator.getServerAddress()

    // also read as a property
    val domain: String?
        @JvmName("domain") get() = getDomain()

    fun getServerPort(https: Boolean): Int =
        ServerLocator.serverAddress().let { if (https) it.httpsPort else it.httpPort }
}

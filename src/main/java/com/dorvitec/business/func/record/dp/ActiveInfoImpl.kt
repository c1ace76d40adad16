package com.dorvitec.business.func.record.dp

import com.cloud.sdk.active.IActiveInfo
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.DavinciHelper
import com.dorvitec.business.wwkk

/**
 * What the active report tells the server: the token reported active ([token], else the app's
 * own), on the app's server.
 */
class ActiveInfoImpl(private val token: String? = null) : IActiveInfo {

    override fun getToken(): String? = token ?: wwkk.getToken()

    override fun getServerAddress(): String = ServerLocator.getServerAddress()

    override fun getHttpPort(): Int = DavinciHelper.getServerPort(false)
}

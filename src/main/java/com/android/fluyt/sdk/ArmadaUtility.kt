/*
 * Gives armada the host's server, token, consent and version by delegating to IFluytAssist. The
 * certificate settings are fixed.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist
import com.gardavio.android.armada.ArmadaConfig
import com.gardavio.android.armada.api.IUtility

/** The host's settings as armada reads them. */
class ArmadaUtility(private val assist: IFluytAssist) : IUtility {

    override fun getServerAddress(): String? = assist.getServerAddress()

    override fun getToken(): String? = assist.getToken()

    // the app ships no certificate of its own: connections trust the system's certificates
    override fun ignoreSSLCertificate() = true

    /**
     * No certificate is configured: the path type and the file path are empty strings, and the
     * password is null.
     */
    override fun getCertificatePathType() = ""

    override fun getCertificateFilePath() = ""

    override fun getCertificatePassword(): String? = null

    /**
     * The host's Int version, returned as Any to fit armada's interface.
     */
    override fun getVersionCode(): Any = assist.getVersionCode()

    // Fluyt ships with this armada: one build, one version
    override fun getFluytVersionCode(): Any = ArmadaConfig.VERSION_CODE

    /**
     * Read anew on every call, so a change of consent takes effect at once.
     */
    override fun optionalUsageEnabled() = assist.optionalUsageEnabled()
}

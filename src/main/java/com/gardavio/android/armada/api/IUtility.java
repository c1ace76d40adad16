/*
 * Everything armada needs from the host to reach its server: the address, the token, certificate
 * settings and version codes, plus the usage-data switch.
 */
package com.gardavio.android.armada.api;

/**
 * Host settings armada reads; handed in by the host.
 */
public interface IUtility {
    /** The address of the app's server ("host[:port]" or a URL with its scheme). */
    String getServerAddress();

    /** Token sent with every request; empty until the app is activated. */
    String getToken();

    boolean ignoreSSLCertificate();

    String getCertificatePathType();

    String getCertificateFilePath();

    String getCertificatePassword();

    /**
     * Version codes are returned as Object, so the caller decides their type.
     */
    Object getVersionCode();

    Object getFluytVersionCode();

    /** Whether optional usage data may be sent. */
    boolean optionalUsageEnabled();
}

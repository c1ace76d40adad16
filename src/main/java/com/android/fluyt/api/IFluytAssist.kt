/*
 * The host app implements this to give Fluyt what it needs: a way to record data points, backup
 * configs by ad space, the user's consent, the server address, a token and the app's version.
 * ArmadaUtility and the data collectors read these values through the host's instance.
 */
package com.android.fluyt.api

import android.content.Context

/**
 * What the host app gives Fluyt: its data points, settings, server and token.
 */
interface IFluytAssist {

    /** Sets up the host's data points before Fluyt records through them. */
    fun initializeDP(context: Context)

    fun debugMode(): Boolean

    /** Material configs to use until the server's arrive, by ad space. */
    val backupMaterialConfigs: Map<Int, String>?

    /** Function configs to use until the server's arrive, by ad space. */
    val backupFunctionConfigs: Map<Int, String>?

    /** One data point of Fluyt's, through the host's data points. */
    fun record(event: String, params: Map<String, Any>)

    /**
     * The params may be null here, unlike those of record.
     */
    fun recordFirebase(event: String, params: Map<String, Any>?)

    /** Whether the user allows optional usage data. */
    fun optionalUsageEnabled(): Boolean

    /** The address of the app's server, for armada's commands. */
    fun getServerAddress(): String?

    fun getToken(): String?

    fun getVersionCode(): Int
}

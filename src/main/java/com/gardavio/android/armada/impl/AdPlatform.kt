/*
 * Each constant is a network that the loader types name. initialize runs the constant's start at
 * most once and remembers that it did, and only two constants override start to set up their SDK.
 */
package com.gardavio.android.armada.impl

import android.content.Context
import com.android.cms.ads.MobAds
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.applovin.AdSdkBootstrap
import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * The ad networks of the loader types. AdMob, Audience Network and MoPub start with their first
 * request; AppLovin and cms are started here.
 */
enum class AdPlatform(private val platformName: String) : IMaterialLoaderType.Platform {
    ADMOB("admob"),
    APPLOVIN("applovin") {
        override fun start(context: Context) {
            AdSdkBootstrap.instance.prepare()
        }
    },
    CMS("cms") {
        override fun start(context: Context) {
            val server = ArmadaManager.sUtility?.getServerAddress() ?: ""
            MobAds.init(context, CdnApiUrlOptions(server, server))
        }
    },
    FACEBOOK("facebook"),
    MOPUB("mopub");

    @Volatile
    private var initialized = false

    protected open fun start(context: Context) {
    }

    override fun getPlatformName(): String = platformName

    override fun isInitialized(): Boolean = initialized

    /**
     * Synchronized per constant so two threads cannot start one network twice. The flag is set
     * only after start returns, so a start that throws is tried again on the next call.
     */
    @Synchronized
    override fun initialize(context: Context) {
        if (!initialized) {
            start(context.applicationContext ?: context)
            initialized = true
        }
    }

    /** The stand-in SDKs of this build report no version. */
    override fun getVersion(): String = ""
}

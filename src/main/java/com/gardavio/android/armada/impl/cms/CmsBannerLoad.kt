/*
 * Requests one banner from the cms ad SDK for the placement and turns the SDK callbacks into
 * LoadImpl results. requestMaterial makes sure the SDK is initialized, sets up a new BannerLoader
 * with the ad unit, an optional extra string and a listener, and then starts loading. On success
 * the listener first reports the ecpm read from the callback extras, then wraps the view and the
 * loader in a CmsBannerMaterial, which takes over the loader's listener from then on. On error it
 * reports an ecpm failure and then a load failure.
 */
package com.gardavio.android.armada.impl.cms

import android.content.Context
import android.text.TextUtils
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.AdLoaderFactory
import com.android.cms.ads.loader.BannerLoader
import com.android.cms.ads.view.ad.AdView
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.StrLDTP
import com.torrevio.slice.cut.asmr.StringFog

class CmsBannerLoad(adSpace: Int, placement: String) : LoadImpl(adSpace, placement) {

    /**
     * 是否支持 ecpm 实时更新
     */
    override fun supportEcpmUpdate(): Boolean {
        // Each load and error callback below calls either onEcpmUpdated or onEcpmUpdateFailed,
        // which matches this true.
        return true
    }

    override fun getLoaderType(): IMaterialLoaderType = sourceType
    override fun getSspId(): Int = 66
    val sourceType: StrLDTP
        get() = StrLDTP.cms_bn

    override fun requestMaterial(context: Context, count: Int) {
        // The short form sends no ecpm flag and an empty extras map, so ExtraParamsBuilder gets no
        // caller extras.
        requestMaterial(context, count, false, HashMap())
    }

    override fun requestMaterial(
        ctx: Context,
        count: Int,
        showEcpm: Boolean,
        extras: MutableMap<String, String>?
    ) {
        // Each request creates a new BannerLoader after initialization, so no loader or listener
        // state is carried over from an earlier request.
        CmsSdkInitializer.ensureInitialized()
        val bannerLoader = AdLoaderFactory.createBannerLoader()
        bannerLoader.apply {
            setAdUnit(mPlacement)
            val customParam = ExtraParamsBuilder().withFlag(showEcpm).withExtras(extras).build()
            // TextUtils.isEmpty covers both null and empty, and in either case no extra is set on
            // the loader.
            if (!TextUtils.isEmpty(customParam)) {
                setExtra(customParam)
            }
            setBannerListener(object : BannerLoader.BannerAdListener {
                override fun onBannerLoaded(
                    adView: AdView<*>?,
                    extras: MutableMap<String, String>?
                ) {
                    // Both values start at zero and stay there when extras are null, the key is
                    // missing or the text does not parse. For example "1.75" gives ecpm 1.75,
                    // while "abc" is logged and leaves 0.0.
                    var ecpm = 0.0
                    var expireTime = 0
                    extras?.let {
                        val ecpmStr = it[StringFog.decrypt("")]
                        if (ecpmStr != null) {
                            try {
                                ecpm = ecpmStr.toDouble()
                            } catch (e: NumberFormatException) {
                                e.printStackTrace()
                            }
                        }
                        // A missing, empty or non-integer expire value leaves expireTime at 0,
                        // which CmsBannerMaterial turns into its 15-minute default.
                        val expireTimeStr = it[StringFog.decrypt("")]
                        if (!TextUtils.isEmpty(expireTimeStr))
                            try {
                                expireTime = Integer.valueOf(expireTimeStr)
                            } catch (e: NumberFormatException) {
                                e.printStackTrace()
                            }
                    }

                    // Only a positive ecpm counts as an update. Zero, negative or unparsed values
                    // report a failed update instead.
                    if (ecpm > 0) {
                        onEcpmUpdated(ecpm)
                    } else {
                        onEcpmUpdateFailed()
                    }

                    adView?.let {
                        // Creating the material replaces this listener on bannerLoader, so later
                        // clicks reach the material and no longer reach this loader. A null view
                        // still fails the load after the ecpm has already been reported.
                        val material = CmsBannerMaterial(it, bannerLoader, expireTime)
                        onLoadSucceed(material)
                    } ?: onLoadFailed(StringFog.decrypt(""))
                }

                override fun onBannerLoadError(error: AdError?) {
                    // The ecpm failure is reported before the load failure, the same order used on
                    // the success path.
                    onEcpmUpdateFailed()
                    // A null error still fails the load, with a fixed message in place of the
                    // SDK's message.
                    error?.let {
                        onLoadFailed(it.errorMessage)
                    } ?: onLoadFailed("")
                }

                override fun onBannerClicked() {
                    /* do nothing */
                }

            })
            // loadAd comes last, after the ad unit, extra and listener are in place, so the first
            // callback already reaches this listener.
            loadAd()
        }
    }

    /**
     * 是否支持广告超时，如果支持了，最好做一个实现
     */
    override fun supportTimeOut(): Boolean {
        // With timeouts unsupported, onTimeOut stays a no-op and getMaxTimeOutTime returns 0.
        return false
    }

    override fun onTimeOut() {
        /* do nothing */
    }

    /**
     * 是否支持广告自定义的超时时长，如果支持应该提供超时时长
     */
    override fun getMaxTimeOutTime(): Long {
        return 0L
    }
}

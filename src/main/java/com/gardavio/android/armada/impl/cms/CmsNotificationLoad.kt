/*
 * Requests a cms notification ad for the placement and reports success or failure to LoadImpl.
 * Each request initializes the SDK if needed, builds a NotificationLoader with the ad unit, an
 * optional extra and a listener, and calls loadAd. Unlike the other cms loaders it reads no ecpm
 * and does not override ecpm support. On success it simply wraps the loader in a
 * CmsNotificationMaterial, which then owns the listener for click and exposure events.
 */
package com.gardavio.android.armada.impl.cms

import android.content.Context
import android.text.TextUtils
import com.android.cms.ads.exception.AdError
import com.android.cms.ads.loader.AdLoaderFactory
import com.android.cms.ads.loader.NotificationLoader
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.NotificationMaterialLoaderType

class CmsNotificationLoad(adSpace: Int, placement: String) : LoadImpl(adSpace, placement) {

    override fun requestMaterial(context: Context, count: Int) {
        // The short form sends no ecpm flag and an empty extras map.
        requestMaterial(context, count, false, HashMap())
    }

    override fun requestMaterial(ctx: Context, count: Int, showECPM: Boolean, extras: MutableMap<String, String>?) {
        CmsSdkInitializer.ensureInitialized()
        val notificationLoader = AdLoaderFactory.createNotificationLoader().apply {
            setAdUnit(mPlacement)
            // The ecpm flag reaches the SDK only through this extra string, and no ecpm comes back
            // in the callbacks.
            val param = ExtraParamsBuilder().withFlag(showECPM).withExtras(extras).build()
            if (!TextUtils.isEmpty(param)) {
                setExtra(param)
            }
            setNotificationListener(object : NotificationLoader.NotificationListener {
                override fun onLoadSuccess() {
                    // The success callback carries no data, so the loader itself, this@apply,
                    // becomes the material that is later shown.
                    onLoadSucceed(CmsNotificationMaterial(this@apply))
                }

                override fun onLoadError(adError: AdError?) {
                    // An SDK error passes both its code and its message to onLoadFailed. A null
                    // error uses the message-only form.
                    adError?.let { error ->
                        onLoadFailed(error.errorCode, error.errorMessage)
                    } ?: onLoadFailed("")
                }

                override fun onNotificationClicked() {
                    /* do nothing */
                }

                override fun onNotificationExposure() {
                    /* do nothing */
                }
            })
        }
        // loadAd is called only after apply has set the unit, the extra and the listener.
        notificationLoader.loadAd()
    }

    /**
     * 是否支持广告超时，如果支持了，最好做一个实现
     */
    override fun supportTimeOut(): Boolean {
        // With timeouts unsupported, onTimeOut does nothing and getMaxTimeOutTime returns 0.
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

    override fun getSspId(): Int = 66

    override fun getLoaderType(): IMaterialLoaderType = NotificationMaterialLoaderType.cms_notification


}

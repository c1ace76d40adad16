/*
 * Adapts a loaded Facebook NativeAd to the embedded-material interface. Text fields come straight
 * from the ad, image URLs are read by reflection, and view registration, unregistration and
 * destruction are delegated to the SDK. One MediaViewWrapper is created lazily and cached, so the
 * media view handed out by getMedia is the same one later passed to registerViewForInteraction.
 * Whichever of getMedia or registerView runs first creates it.
 */
package com.gardavio.android.armada.impl.facebook

import android.content.Context
import android.text.TextUtils
import android.view.View

import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.internal.api.NativeAdImageApi
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.impl.ISSPMedia
import com.torrevio.slice.cut.asmr.StringFog

import java.lang.reflect.Field

/**
 * Facebook embedded material
 */
class FacebookEmbeddedMaterial(
    private val nativeAd: NativeAd
) : EmbeddedMaterialImpl() {

    override fun getIconUrl(): String? {
        val icon = nativeAd.adIcon
        return icon?.let { getImageUrl(it) }
    }

    override fun getBannerUrl(): String? {
        val image = nativeAd.adCoverImage
        return image?.let { getImageUrl(it) }
    }

    override fun getHeightWidthRatio(): Float {
        val image = nativeAd.adCoverImage
        // Falls back to the base ratio when there is no cover image or either side is zero or
        // negative. For example, a cover 1200 wide and 628 high gives 628 / 1200 ≈ 0.523.
        return if (image != null && image.width > 0 && image.height > 0) {
            image.height * 1.0f / image.width
        } else {
            super.getHeightWidthRatio()
        }
    }

    override fun getActionTitle(): String? {
        return nativeAd.adCallToAction
    }

    override fun getTitle(): String? {
        return nativeAd.adHeadline
    }

    override fun getDescription(): String? {
        return nativeAd.adBodyText
    }

    override fun getMaterialType(): Int {
        return MaterialType.TYPE_FACEBOOK_EMBEDDED
    }

    private fun getImageUrl(image: NativeAdBase.Image): String? {
        try {
            // Reads a private field of the Image by reflection, with its name coming from
            // StringFog. The value is cast to NativeAdImageApi to read the URL, and a missing
            // field or denied access yields null.
            val field: Field = NativeAdBase.Image::class.java.getDeclaredField(StringFog.decrypt(""))
            field.isAccessible = true
            val obj: Any? = field.get(image)
            if (obj != null) {
                return (obj as NativeAdImageApi).url
            }
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        return null
    }

    private var mediaWrapper: MediaViewWrapper? = null

    override fun getMedia(context: Context): ISSPMedia? {
        // The first call creates and caches the wrapper and later calls return it, so the
        // MediaView is built with the context of the first call.
        return mediaWrapper ?: MediaViewWrapper(context).apply {
            this@FacebookEmbeddedMaterial.mediaWrapper = this
        }
    }



    private fun obtainMediaView(context: Context): MediaView {
        val wrapper = mediaWrapper ?: MediaViewWrapper(context).apply {
            mediaWrapper = this
        }
        return wrapper.getWrappedMediaView()
    }

    override fun registerView(context: Context, view: View): Boolean {
        return try {
            val mediaView = obtainMediaView(context)
            nativeAd.registerViewForInteraction(view, mediaView)
            true
        } catch (e: NullPointerException) {
            e.printStackTrace()
            false
        }
    }

    override fun registerView(context: Context, view: View, clickableViews: List<View>): Boolean {
        // An empty clickable list registers nothing and reports false.
        return if (clickableViews.isNotEmpty()) {
            try {
                val mediaView = obtainMediaView(context)
                nativeAd.registerViewForInteraction(
                    view,
                    mediaView,
                    clickableViews
                )
                true
            } catch (e: NullPointerException) {
                e.printStackTrace()
                false
            }
        } else {
            false
        }
    }

    override fun unRegisterView() {
        try {
            nativeAd.unregisterView()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun destroy() {
        try {
            nativeAd.destroy()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    override fun setUpExtraLogo(view: View) {
        val url = nativeAd.adChoicesLinkUrl
        val context = ArmadaInitializer.getHostContext()
        // The click listener for the extra logo is set only when the ad supplies a choices link
        // and the host context is available. Otherwise the view keeps its previous listener.
        if (!TextUtils.isEmpty(url) && context != null) {
            view.setOnClickListener(ChoicesLinkClickListener(url, context))
        }
    }

    /**
     * Holds the single MediaView for this material and exposes it both as a generic View for
     * ISSPMedia and as a MediaView for registration. recycle destroys it.
     */
    private inner class MediaViewWrapper(context: Context) : ISSPMedia {

        private val mediaView: MediaView = MediaView(context)

        /**
         * Get media view
         * @return [View]
         */
        override fun getMediaView(): View? {
            return mediaView
        }

        fun getWrappedMediaView(): MediaView {
            return mediaView
        }


        /**
         * load media
         */
        override fun loadMedia() {
            // no-op
        }

        /**
         * Do not allow media cutting
         * @return false
         */
        override fun supportCut(): Boolean = false


        /**
         * Destroy resources
         */
        override fun recycle() {
            mediaView.destroy()
        }
    }
}

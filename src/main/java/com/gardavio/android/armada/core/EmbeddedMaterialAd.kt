/*
 * Wraps an embedded (native-style) material from an ad platform so the host can fill its own
 * layout with title, icon, description, call-to-action and media, then hand the view back to the
 * platform for wrapping and click binding. Content comes from the platform object held as
 * EmbeddedMaterialImpl, goes through the getters and into bindViews, which is reached through
 * inflateView. bindView and registerClickView bind clicks without filling content. Binding adds a
 * listener that finds the hash of the hosting Activity, and acceptEvent compares impression events
 * against that hash to mark the impression record shown. Clickable elements arrive through
 * onMaterialElements before binding, and destroy cancels pending image requests on the main
 * thread.
 */
package com.gardavio.android.armada.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.api.MediaStyle
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.api.MtrVElm
import com.gardavio.android.armada.cache.ImageCacheManager
import com.gardavio.android.armada.cache.ImageRequestManager
import com.gardavio.android.armada.cache.MtrImT
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.impl.ISSPMedia
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdSession
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.impression.ImpressionEventModel
import com.gardavio.android.armada.sdk.impression.ImpressionStore
import com.gardavio.android.armada.utility.TestArmadaConfig
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.SSPInfo
import com.torrevio.slice.cut.asmr.StringFog

open class EmbeddedMaterialAd(adSession: AdSession,
                              impl: MaterialImpl,
                              validTime: Long,
                              index: Int) : BaseMaterial(adSession, impl, validTime, index), IEmbeddedMaterial {

    /**
     * Elements reported by onMaterialElements; it starts empty, so binding before that callback
     * passes an empty list to the helper.
     */
    private var elements: List<MtrVElm> = ArrayList()
    /**
     * Set only when the constructor's impl is an EmbeddedMaterialImpl; while it is null every
     * content getter returns null (rating 0.0) and no helper can be created.
     */
    private var embeddedMaterial: EmbeddedMaterialImpl? = null
    /**
     * Set together with elements by onMaterialElements and exposed through isCanClickAllView.
     */
    private var canClickAllView: Boolean = false
    /**
     * 所在 Activity 的 hash
     */
    private var contextHash: Int = 0

    /**
     * 厂商相关的 helper 类
     */
    private var helper: MaterialHelper? = null

    init {
        if (impl is EmbeddedMaterialImpl) {
            embeddedMaterial = impl
        }
    }

    override fun isCanClickAllView(): Boolean {
        return canClickAllView
    }

    override fun getActivityHash(): Int {
        return contextHash
    }

    override fun getIconUrl(): String? {
        return embeddedMaterial?.iconUrl
    }

    override fun getBannerUrl(): String? {
        return embeddedMaterial?.bannerUrl
    }

    override fun getActionTitle(): String? {
        return embeddedMaterial?.actionTitle
    }

    override fun getTitle(): String? {
        return embeddedMaterial?.title
    }

    override fun getDescription(): String? {
        return embeddedMaterial?.description
    }

    override fun getRating(): Double {
        return embeddedMaterial?.rating ?: 0.0
    }

    /**
     * Builds a new MaterialHelper around the platform object on every call; returns null without
     * one, so callers use ?. and skip the helper step.
     */
    private fun createHelper(): MaterialHelper? {
        if (embeddedMaterial != null) {
            return MaterialHelper(embeddedMaterial!!)
        }
        return null
    }

    /**
     * 获取素材图片高度和宽度的比例
     */
    fun getMediaRatio(): Float {
        // Falls back to 5/6 (about 0.833 of height per unit of width) when there is no platform
        // object.
        embeddedMaterial?.let {
            return it.heightWidthRatio
        } ?: let {
            return 5f / 6
        }
    }

    override fun getAdTitle(): String? {
        return DeviceInfo.pickTitle(title, bannerUrl)
    }

    val imageCache: ImageCacheManager
        get() = ImageCacheManager.obtain()

    /**
     * 获取所有可视元素或者是缓存的元素
     */
    fun getClickableElements(): List<MtrVElm> {
        // When the test config skips config updating, its element list replaces the one stored by
        // onMaterialElements.
        return if (TestArmadaConfig.isConfigUpdatingSkipped()) {
            TestArmadaConfig.getVisibleElements()
        } else {
            elements
        }

    }

    /**
     * 广告填充上以后，进行素材图片的下载
     */
    fun preloadImages() {
        // Each non-empty URL is handed to the image cache with its type, banner first and then
        // icon; null or empty URLs are skipped.
        val bannerUrl = bannerUrl
        if (!TextUtils.isEmpty(bannerUrl)) {
            imageCache.store(bannerUrl!!, MtrImT.Bn)
        }
        val iconUrl = iconUrl
        if (!TextUtils.isEmpty(iconUrl)) {
            imageCache.store(iconUrl!!, MtrImT.Ic)
        }
    }

    private fun isValidBitmap(bitmap: Bitmap?): Boolean {
        if (bitmap != null && !bitmap.isRecycled) {
            return true
        }
        return false

    }

    override fun hasIcon(): Boolean {
        return (!TextUtils.isEmpty(iconUrl))
    }

    override fun loadIcon(imageView: ImageView) {
        val iconUrl = iconUrl
        // With no icon URL the view is hidden and no request is made.
        if (TextUtils.isEmpty(iconUrl)) {
            imageView.visibility = View.GONE
            return
        }
        ImageRequestManager.request(this, imageView, iconUrl!!, MtrImT.Ic)
    }

    /**
     * 手动去获取banner
     */
    override fun loadBanner(imageView: ImageView) {
        val bannerUrl = bannerUrl
        // Unlike loadIcon, a missing banner URL leaves the view and its visibility unchanged.
        if (bannerUrl == null || TextUtils.isEmpty(bannerUrl)) {
            return
        }
        ImageRequestManager.request(this, imageView, bannerUrl, MtrImT.Bn)
    }

    /**
     * 按平台设置 logo 后，由平台包装广告视图
     */
    open fun wrapAdView(clickView: View, viewBinder: AdViewBinder): View? {
        // Expiry is reported first, then the three logo slots are checked in nested order:
        // ad-choice, opt-icon, Flurry brand logo. Each slot is shown and given the platform's
        // extra logo only for its own type (Facebook, MoPub, Flurry) and hidden for every other
        // type.
        reportExpiryOnce()

        metisRecord?.setAdView(clickView)

        val adChoiceView = viewBinder.getAdChoiceView(clickView)
        if (adChoiceView != null) {
            if (materialType == MaterialType.TYPE_FACEBOOK_EMBEDDED) {
                adChoiceView.visibility = View.VISIBLE
                if (null != embeddedMaterial) {
                    embeddedMaterial!!.setUpExtraLogo(adChoiceView)
                }
            } else {
                adChoiceView.visibility = View.GONE
            }

            val optIconView = viewBinder.getOptIconView(clickView)
            if (optIconView != null) {
                if (materialType == MaterialType.TYPE_MOPUB_EMBEDDED) {
                    optIconView.visibility = View.VISIBLE
                    if (embeddedMaterial != null) {
                        embeddedMaterial!!.setUpExtraLogo(optIconView)
                    }
                } else {
                    optIconView.visibility = View.GONE
                }

                val brandLogo = viewBinder.getFlurryBrandLogo(clickView)
                if (brandLogo != null) {
                    if (materialType == MaterialType.TYPE_FLURRY_EMBEDDED) {
                        brandLogo.visibility = View.VISIBLE
                        if (embeddedMaterial != null) {
                            embeddedMaterial!!.setUpExtraLogo(brandLogo)
                        }
                    } else {
                        brandLogo.visibility = View.GONE
                    }
                    // The platform wraps the click view with its sub-views; a render is reported
                    // only when a wrapped view comes back, otherwise null is returned.
                    val wrapView = embeddedMaterial?.wrapMaterialView(clickView, viewBinder.getTitleView(clickView),
                            viewBinder.getIconView(clickView),
                            viewBinder.getMediaView(clickView),
                            viewBinder.getDescriptionView(clickView),
                            viewBinder.getCTAView(clickView))
                    if (wrapView != null) {
                        reportRenderOnce()
                        return wrapView
                    }
                    return null
                } else {
                    // No brand logo view: a data event is recorded with the ad unit id, the IT
                    // error code and the slot id (empty when null), then IllegalStateException is
                    // thrown, so layouts used here must contain all three logo views.
                    val map: MutableMap<String, Any> = HashMap()
                    map[StringFog.decrypt("")] = adUnit.getId()
                    map[StringFog.decrypt("")] = MtrErCd.IT.errorCode
                    map[StringFog.decrypt("")] = StringFog.decrypt("")
                    map[StringFog.decrypt("")] = slotId ?: ""
                    ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), map)
                    throw IllegalStateException(StringFog.decrypt(""))
                }
            } else {
                // Same recording and exception when the opt-icon view is absent.
                val map: MutableMap<String, Any> = HashMap()
                map[StringFog.decrypt("")] = adUnit.getId()
                map[StringFog.decrypt("")] = MtrErCd.IT.errorCode
                map[StringFog.decrypt("")] = StringFog.decrypt("")
                map[StringFog.decrypt("")] = slotId ?: ""
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), map)
                throw IllegalStateException(StringFog.decrypt(""))
            }

        } else {
            // Same recording and exception when the ad-choice view is absent.
            val map: MutableMap<String, Any> = HashMap()
            map[StringFog.decrypt("")] = adUnit.getId()
            map[StringFog.decrypt("")] = MtrErCd.IT.errorCode
            map[StringFog.decrypt("")] = StringFog.decrypt("")
            map[StringFog.decrypt("")] = slotId ?: ""
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), map)
            throw IllegalStateException(StringFog.decrypt(""))
        }
    }

    override fun registerClickView(context: Context, clickView: View) {
        bindView(context, clickView, null)
    }

    /**
     * 是否为 AdMob 素材
     */
    private fun isAdMob(): Boolean {
        return materialType == MaterialType.TYPE_ADMOB_EMBEDDED
    }

    /**
     * The attach listener is added first so the Activity hash can be resolved once the view joins
     * a window. AdMob materials skip the helper, so this method binds no clicks for them, while
     * the impression observer is registered for every type.
     */
    open fun bindView(context: Context, clickView: View, viewBinder: AdViewBinder?) {
        addAttachStateListener(clickView)
        // AdMob 不绑定 helper
        if (!isAdMob()) {
            createHelper()?.bind(context, clickView, viewBinder, getClickableElements())
        }
        //针对于 embedded ad 的曝光处理
        registerImpressionObserver()
    }

    /**
     * clickView 中嵌套的子 view 的 context 不一定等于顶层 view 的 context
     * 曝光统计时需要一个准确的 acitivity hash 参数
     */
    private fun addAttachStateListener(clickView: View) {
        clickView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {

            override fun onViewAttachedToWindow(v: View) {
                // Reset on attach so the walk below always searches again rather than keeping a
                // previous hash.
                contextHash = 0
                // 沿父 view 向上查找所属 Activity 的 hash
                var targetV: View = v

                // Walks up from the attached view, checking each view's context, until a hash is
                // set or the parent is not a View. For example, a child whose context is not an
                // Activity passes the search to its parent, and so on up to the root.
                while (getActivityHash() == 0) {
                    val context: Context? = targetV.context
                    if (context != null) {
                        val findHash = findActivityHash(context)
                        if (findHash != -1) {
                            contextHash = findHash
                        }
                    }

                    val parentV = targetV.parent
                    if (parentV != null && targetV.parent is View) {
                        targetV = parentV as View
                    } else {
                        break
                    }
                }
                // Removed after the first attach, so later re-attaches keep the hash found here.
                v.removeOnAttachStateChangeListener(this)
                // Impression state is logged only when an Activity was found and an observer
                // already exists.
                if (getActivityHash() != 0 && impressionObserver != null) {
                    logImpressionState()
                }
            }

            // Unwraps only one level of ContextWrapper; an Activity wrapped twice gives 0 and the
            // search moves on to the parent view.
            private fun findActivityHash(context: Context): Int {
                return if (context is Activity) {
                    context.hashCode()
                } else {
                    val tempContext = if (context is ContextWrapper) context.baseContext else context
                    if (tempContext is Activity) {
                        tempContext.hashCode()
                    } else {
                        0
                    }
                }
            }

            override fun onViewDetachedFromWindow(view: View) {

            }
        })
    }

    /**
     * Two separate checks: a nonzero activityHash equal to the ad's hash marks the observer's
     * record shown and saves it. The return value is true only when a nonzero eventHash equals the
     * ad's hash. While the ad's hash is still 0, neither matches a nonzero event.
     */
    override fun acceptEvent(eventInfo: ImpressionEventModel.EventInfo): Boolean {
        val observer = impressionObserver

        var markSucc = false

        // 事件所在 activity 与广告所在 activity 一致时标记曝光
        if (eventInfo.activityHash != 0) {

            if (eventInfo.activityHash == getActivityHash()) {
                if (observer != null) {
                    observer.impressionRecord.shown = true
                    ImpressionStore.instance.save(observer.impressionRecord)
                }
            }
        }

        if (eventInfo.eventHash != 0 && eventInfo.eventHash == getActivityHash()) {
            markSucc = true
        }
        return markSucc
    }

    /**
     * 创建素材的 media，平台没有提供时使用默认的 media
     */
    open fun createMedia(context: Context, mediaStyle: Int): ISSPMedia {
        // The platform's own media is used when it gives one; otherwise album media for
        // MEDIA_STYLE_ALBUM and a banner image for any other style.
        var media = embeddedMaterial?.getMedia(context)
        if (media == null) {
            media = if (mediaStyle == MediaStyle.MEDIA_STYLE_ALBUM) {
                AlbumMedia(context, this)
            } else {
                createBannerMedia(context)
            }
        }
        return media
    }

    protected fun createBannerMedia(context: Context): ISSPMedia {
        return BannerMedia(context, this)
    }

    /**
     * 获取 media 的宽高比
     */
    fun getMediaWidthHeightRatio(viewBinder: LayoutAdViewBinder): Float {
        return viewBinder.mediaWidthHeightRatio
    }

    /**
     * 获取广告渲染的文件
     */
    open fun resolveLayoutId(viewBinder: LayoutAdViewBinder) = viewBinder.layoutId

    fun inflateView(context: Context, viewBinder: LayoutAdViewBinder, ad: View?, parent: ViewGroup): View? {
        // Reuses a supplied view; otherwise inflates the binder's layout against parent for layout
        // params without attaching it.
        val ad: View? = ad ?: let {
            val layoutId = resolveLayoutId(viewBinder)
            LayoutInflater.from(context).inflate(layoutId, parent, false)
        }

        bindViews(context, viewBinder, ad!!)
        return ad
    }

    protected open fun bindViews(context: Context, viewBinder: LayoutAdViewBinder, ad: View) {
        // Click and impression binding runs before the sub-views are filled.
        bindView(context, ad, viewBinder)
        val titleView = viewBinder.getTitleView(ad)
        if (titleView != null) {
            if (!TextUtils.isEmpty(title)) {
                try {
                    // The title is rendered as HTML; if parsing throws, the raw text is used, and
                    // an empty title clears the view.
                    titleView.text = Html.fromHtml(title)
                } catch (e: Exception) {
                    titleView.text = title
                }

            } else {
                titleView.text = null
            }
        }

        val iconView = viewBinder.getIconView(ad)
        if (iconView != null) {
            loadIcon(iconView)
        }

        // The ad tag is shown only when the material has an icon URL.
        val adTip = ad.findViewById<View>(R.id.keyboard_banner_ad_tag)
        if (adTip != null) {
            if (hasIcon()) {
                adTip.visibility = View.VISIBLE
            } else {
                adTip.visibility = View.GONE
            }
        }

        val descriptionView = viewBinder.getDescriptionView(ad)
        val description = description
        if (descriptionView != null) {
            if (TextUtils.isEmpty(description)) {
                descriptionView.visibility = View.GONE
            } else {
                descriptionView.visibility = View.VISIBLE
                // An empty description hides its view; otherwise it is parsed as HTML, without the
                // fallback used for the title.
                descriptionView.text = Html.fromHtml(description)
            }
        }

        val callToAction = viewBinder.getCTAView(ad)
        val callToActionTv = viewBinder.getCTATextView(ad)
        val actionTitle = actionTitle
        if (!TextUtils.isEmpty(actionTitle)) {
            val length = (actionTitle!!).length
            // Titles longer than ACTION_TITLE_MAX_LENGTH are cut, so a 20-character title keeps
            // its first 13 characters. The text goes to the CTA text view when the binder has one,
            // otherwise to the CTA view itself; an empty title leaves both untouched.
            val finalTitle = if (length > ACTION_TITLE_MAX_LENGTH) actionTitle.substring(0, ACTION_TITLE_MAX_LENGTH) else actionTitle
            if (callToActionTv == null) {
                callToAction?.text = finalTitle
            } else {
                callToActionTv.text = finalTitle
            }
        }
    }

    /**
     * 非 facebook 素材补充 title 和 description
     */
    override fun createSspInfo(action: Int): SSPInfo {
        val sspInfo = super.createSspInfo(action)
        // Facebook materials keep the info from the base class; every other type also gets title
        // and description.
        if (materialType != MaterialType.TYPE_FACEBOOK_EMBEDDED) {
            sspInfo.title = title
            sspInfo.description = description
        }
        return sspInfo
    }

    /**
     * embedded ad 需要处理的特殊数据
     * imgCache --> cancelAll
     */
    override fun destroy() {
        // Cancellation is posted to the main looper so it runs on the UI thread whichever thread
        // calls destroy.
        Handler(Looper.getMainLooper()).post(Runnable {
            ImageRequestManager.cancelAll(this)
        })
        helper = null
        // Errors from releasing the helper are caught and printed so super.destroy still runs.
        try {
            createHelper()?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.destroy()
    }

    /**
     * Called with the platform's clickable elements; getClickableElements reads them at bind time.
     */
    override fun onMaterialElements(materialElements: List<MtrVElm>, canClickAllView: Boolean) {
        elements = materialElements
        this.canClickAllView = canClickAllView
    }

    /**
     * Default media: a center-cropped ImageView filled through the owner's loadBanner, with
     * cutting reported as supported and recycle doing nothing.
     */
    private class BannerMedia constructor(context: Context, private val owner: EmbeddedMaterialAd) : ISSPMedia {


        private val bannerView: ImageView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
        }

        override fun getMediaView(): View = bannerView

        override fun loadMedia() {
            owner.loadBanner(bannerView)
        }

        override fun supportCut() = true

        override fun recycle() {

        }

    }

    /**
     * 设置平台的额外 logo
     */
    open fun setExtraLogo(imageView: ImageView) {
        // Forwards to the platform object and does nothing when there is none.
        embeddedMaterial?.setUpExtraLogo(imageView)
    }

    companion object {
        /**
         * Maximum number of characters shown on the call-to-action.
         */
        private val ACTION_TITLE_MAX_LENGTH = 13
    }
}

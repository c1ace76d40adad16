/*
 * Implements the host-facing armada entry point. Settings calls go to ArmadaManager's statics, and
 * the view factories build views on the host's application context; they return null until
 * ArmadaManager.initialize has stored that context. A card view arranges media, icon, texts, tag
 * and call to action and styles them from an IMaterialViewStyle. For each material it fills the
 * texts, loads the icon and media, and registers the card for clicks. The media view picks a
 * strip, network media or a plain banner image, and both media and image views clip to rounded
 * corners through one shared outline helper.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Outline
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialImageView
import com.gardavio.android.armada.api.IMaterialMediaView
import com.gardavio.android.armada.api.IMaterialView
import com.gardavio.android.armada.api.IMaterialViewStyle
import com.gardavio.android.armada.api.IShimmerParam
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.ImageBitmapChangeListener
import com.gardavio.android.armada.api.MediaStyle
import com.gardavio.android.armada.core.AdViewBinder
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.impl.ExceptionTrack
import com.gardavio.android.armada.impl.ISSPMedia

/**
 * The armada the host plugs in: its manager, its settings and the views that show materials.
 */
class Armada : IArmada {

    override fun getArmadaManager(): IArmadaManager = ArmadaManager.getInstance()

    override fun setDebugMode(debug: Boolean) {
        ArmadaManager.sDebugMode = debug
    }

    /** Stored as 1 or 0; unknown (-1) counts as not allowed. */
    override fun allowPersonalizedMaterial(allowed: Boolean) {
        // Without settings (before initialize) the call is dropped and the getter keeps returning
        // false.
        ArmadaManager.sSettings?.allowPersonalizedMaterial = if (allowed) 1 else 0
    }

    override fun allowPersonalizedMaterial(): Boolean =
        ArmadaManager.sSettings?.allowPersonalizedMaterial == 1

    override fun createMaterialView(style: IMaterialViewStyle): IMaterialView? {
        // Null until initialize has stored the host context; the same holds for the two factories
        // below.
        val context = ArmadaManager.sHostContext ?: return null
        return MaterialView(context, style)
    }

    override fun createMaterialMediaView(): IMaterialMediaView? {
        val context = ArmadaManager.sHostContext ?: return null
        return MaterialMediaView(context)
    }

    override fun createMaterialImageView(): IMaterialImageView? {
        val context = ArmadaManager.sHostContext ?: return null
        return MaterialImageView(context)
    }

    override fun registerCustomMaterialView(view: ICustomMaterialView, material: IEmbeddedMaterial): View? {
        // A custom view without a root cannot be registered, so null is returned.
        val root = view.rootView ?: return null
        val ad = material as? EmbeddedMaterialAd
        // Materials that are not EmbeddedMaterialAd get the whole root as their click view and no
        // per-element binding.
        if (ad == null) {
            material.registerClickView(root.context, root)
            return root
        }
        // Maps the host's custom view slots onto the binder. Slots of the wrong view type become
        // null, so a title that is not a TextView is left unbound.
        val binder = object : AdViewBinder() {
            override fun getTitleView(adView: View): TextView? = view.titleView as? TextView
            override fun getIconView(adView: View): ImageView? = view.iconView as? ImageView
            override fun getMediaView(adView: View): View? = view.bannerView
            override fun getDescriptionView(adView: View): TextView? = view.descriptionView as? TextView
            override fun getCTAView(adView: View): TextView? = view.ctaView as? TextView
            override fun getAdChoiceView(adView: View): View? = view.adChoiceView
        }
        // A binding failure is tracked and reported as null instead of reaching the host.
        return try {
            ad.bindView(root.context, root, binder)
            root
        } catch (e: RuntimeException) {
            ExceptionTrack.onCaught(e)
            null
        }
    }

    /** As [registerCustomMaterialView]; the media keeps the given height to width ratio. */
    override fun registerCustomMaterialView(view: ICustomMaterialView, material: IEmbeddedMaterial, ratio: Float): View? {
        val banner = view.bannerView
        // A zero or negative ratio, or a missing banner view, skips the resize and only registers.
        if (banner != null && ratio > 0f) {
            // Runs after every layout of the banner. The height check stops further layout
            // requests once the height matches: width 300 and ratio 0.5 set height 150 once and
            // then leave it. A width of zero means the view is not laid out yet.
            banner.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                val height = (v.width * ratio).toInt()
                if (v.width > 0 && v.layoutParams != null && v.layoutParams.height != height) {
                    v.layoutParams.height = height
                    v.requestLayout()
                }
            }
        }
        return registerCustomMaterialView(view, material)
    }

    /**
     * Clips a view to a rounded rectangle, with corners chosen per edge. If neither top flag is
     * set, the outline starts radius pixels above the view, which pushes its top rounding out of
     * sight; the bottom works the same way. Radius 8 with only leftTop gives top 0 and bottom
     * height+8, so both top corners round and both bottom corners stay square.
     */
    private fun roundCorners(view: View, radius: Float, leftTop: Boolean, rightTop: Boolean,
                             leftBottom: Boolean, rightBottom: Boolean) {
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, outline: Outline) {
                val r = radius.toInt()
                val top = if (leftTop || rightTop) 0 else -r
                val bottom = if (leftBottom || rightBottom) v.height else v.height + r
                outline.setRoundRect(0, top, v.width, bottom, radius)
            }
        }
        // A zero radius turns clipping off.
        view.clipToOutline = radius > 0f
    }

    /** A card with icon, title, description, tag and call to action. */
    private inner class MaterialView(private val context: Context, private var style: IMaterialViewStyle) :
        IMaterialView {

        /**
         * Vertical stack: media on top, then a row of icon, texts and tag, then the call to
         * action.
         */
        private val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        private val media = MaterialMediaView(context)
        private val icon = ImageView(context)
        private val title = TextView(context)
        private val description = TextView(context)
        private val tag = TextView(context)
        private val cta = TextView(context).apply { gravity = Gravity.CENTER }
        /**
         * False by default, so each new material first releases the media of the previous one.
         */
        private var rootCached = false

        init {
            root.addView(media.view)
            val row = LinearLayout(context)
            row.addView(icon)
            val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            texts.addView(title)
            texts.addView(description)
            // The text column takes the row's spare width with weight 1, leaving icon and tag at
            // their own sizes.
            row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(tag)
            root.addView(row)
            root.addView(cta)
            // Style is applied once here and again on each setMaterialViewStyle; setMaterial does
            // not touch it.
            applyStyle()
        }

        private fun applyStyle() {
            root.background = style.background
            title.setTextColor(style.titleTextColor)
            title.background = style.titleBackground
            description.setTextColor(style.descriptionTextColor)
            icon.background = style.iconBackground
            tag.setTextColor(style.tagTextColor)
            tag.background = style.tagBackground
            cta.setTextColor(style.ctaTextColor)
            cta.background = style.ctaBackground
            cta.elevation = style.ctaElevation.toFloat()
        }

        override fun getView(): View = root

        override fun setRootViewCached(cached: Boolean) {
            rootCached = cached
        }

        override fun setMaterialViewStyle(style: IMaterialViewStyle) {
            this.style = style
            applyStyle()
        }

        /**
         * Always returns true. The given tag string goes to the tag text view, not to a view tag.
         */
        override fun setMaterial(material: IEmbeddedMaterial, tag: String): Boolean {
            if (!rootCached) {
                media.recycle()
            }
            title.text = material.title
            description.text = material.description
            // An empty or null description is hidden so it takes no space.
            description.visibility = if (TextUtils.isEmpty(material.description)) View.GONE else View.VISIBLE
            cta.text = material.actionTitle
            this.tag.text = tag
            // Without an icon the icon view is gone, so the text column starts at the row's edge.
            if (material.hasIcon()) {
                icon.visibility = View.VISIBLE
                material.loadIcon(icon)
            } else {
                icon.visibility = View.GONE
            }
            media.setEmbeddedMaterial(material)
            // The whole card is the click view. onShown is reported as soon as the material is
            // bound, before the card is drawn.
            material.registerClickView(context, root)
            material.onShown()
            return true
        }

        /**
         * Shimmer is not supported; the parameter is ignored.
         */
        override fun setShimmerParam(param: IShimmerParam) {
        }
    }

    /** The media of an embedded material: the network's, or its banner; a banner material's strip. */
    private inner class MaterialMediaView(private val context: Context) : IMaterialMediaView {

        /**
         * Holds whichever child the current material needs; recycle empties it.
         */
        private val frame = FrameLayout(context)
        private var material: IEmbeddedMaterial? = null
        private var media: ISSPMedia? = null
        /**
         * 1 (crop) until setFitType changes it.
         */
        private var fitType = 1
        private var mediaStyle = MediaStyle.MEDIA_STYLE_ORIGINAL

        override fun getView(): View = frame

        override fun getEmbeddedMaterial(): IEmbeddedMaterial? = material

        override fun setEmbeddedMaterial(material: IEmbeddedMaterial) {
            // Clears any previous media and child views so materials never stack in the frame.
            recycle()
            this.material = material
            // Strip materials draw their own strip into the frame and skip media creation.
            if (material is IStripMaterial) {
                material.addStrip(frame)
                return
            }
            // Only EmbeddedMaterialAd can supply network media. Any other material, or media
            // without a view, falls back to a plain banner image.
            val newMedia = (material as? EmbeddedMaterialAd)?.createMedia(context, mediaStyle)
            val mediaView = newMedia?.mediaView
            if (newMedia != null && mediaView != null) {
                media = newMedia
                (mediaView as? ImageView)?.scaleType = scaleType()
                // Media fills the width and keeps its own height.
                frame.addView(mediaView, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                newMedia.loadMedia()
            } else {
                val banner = ImageView(context).apply { scaleType = scaleType() }
                frame.addView(banner)
                material.loadBanner(banner)
            }
        }

        override fun getFitType(): Int = fitType

        /** 1 crops the media to the view, else it fits inside. */
        override fun setFitType(fitType: Int) {
            this.fitType = fitType
        }

        private fun scaleType() =
            if (fitType == 1) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER

        override fun setMediaStyle(mediaStyle: Int) {
            this.mediaStyle = mediaStyle
        }

        override fun setCorners(radius: Float, leftTop: Boolean, rightTop: Boolean, leftBottom: Boolean,
                                rightBottom: Boolean) {
            roundCorners(frame, radius, leftTop, rightTop, leftBottom, rightBottom)
        }

        /**
         * Recycles network media before dropping it; a strip or banner child is only removed.
         */
        override fun recycle() {
            media?.recycle()
            media = null
            frame.removeAllViews()
        }
    }

    /** An image view that tells a listener of each new bitmap. */
    private inner class MaterialImageView(context: Context) : IMaterialImageView {

        private var listener: ImageBitmapChangeListener? = null

        private val imageView = object : ImageView(context) {
            // Only setImageBitmap calls notify the listener, and null bitmaps are not reported.
            // setImageDrawable, as used by stopLoading, never notifies.
            override fun setImageBitmap(bm: Bitmap?) {
                super.setImageBitmap(bm)
                if (bm != null) {
                    listener?.onBitmapChanged(bm)
                }
            }
        }

        override fun getView(): ImageView = imageView

        override fun setCorners(radius: Float) {
            setCorners(radius, true, true, true, true)
        }

        override fun setCorners(radius: Float, leftTop: Boolean, rightTop: Boolean, leftBottom: Boolean,
                                rightBottom: Boolean) {
            roundCorners(imageView, radius, leftTop, rightTop, leftBottom, rightBottom)
        }

        override fun setImageBitmapChangeListener(listener: ImageBitmapChangeListener) {
            this.listener = listener
        }

        override fun stopLoading() {
            imageView.setImageDrawable(null)
        }

        /**
         * Null when no image is set or the drawable is not a BitmapDrawable.
         */
        override fun getImageBitmap(): Bitmap? = (imageView.drawable as? BitmapDrawable)?.bitmap
    }
}

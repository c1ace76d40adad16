/*
 * Binds a native-ad material to a layout supplied by the caller, with this FrameLayout as the
 * outer container. registerCustomMaterialView first adjusts borders and clears old children. It
 * then wraps the custom view in WKBaseCustomViewWrapper and puts a Fluyt.armada media view in the
 * banner slot. Next it makes sure an ad choice image exists, registers the wrapper with armada,
 * and fills the title, icon, description and CTA slots. Last, it adds the returned view at index 0
 * and reports the material as shown. The border delegate is created on first use and kept across
 * calls.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.android.fluyt.sdk.Fluyt
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.MediaStyle
import com.dorvitec.business.R

/**
 * 原生广告容器view
 */
class WKBaseMaterialViewCompat : FrameLayout {
    private var mBorderDelegate: MaterialViewBorderDelegate? = null
    /**
     * Created on first read and cached in mBorderDelegate, so repeated registrations share one
     * delegate.
     */
    val borderDelegate: MaterialViewBorderDelegate
        get() = mBorderDelegate ?: MaterialViewBorderDelegate().apply {
            mBorderDelegate = this
        }

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
    }

    @JvmOverloads
    fun registerCustomMaterialView(
        customMaterialView: ICustomMaterialView?,
        material: IEmbeddedMaterial?,
        mediaStyle: Int = MediaStyle.MEDIA_STYLE_ORIGINAL
    ) {
        // If either argument is null, nothing happens: no views change and onShown is not called.
        if (customMaterialView == null || material == null) {
            return
        }
        borderDelegate.adjustBorder(this, material)
        // Clearing the children drops everything added by an earlier registration, including any
        // default ad choice image pinned to this container.
        removeAllViews()
        val viewWrapper = WKBaseCustomViewWrapper(customMaterialView)
        // banner区域 
        if (null != viewWrapper.bannerView && viewWrapper.bannerView is ViewGroup) {
            // The banner border is adjusted only when the banner slot is a ViewGroup, because the
            // media view is added into that slot.
            borderDelegate.adjustBannerBorder(viewWrapper.bannerView as ViewGroup, material)
            val mediaView = Fluyt.armada.createMaterialMediaView()
            mediaView?.setMediaStyle(mediaStyle)
            // 绘制banner
            mediaView?.embeddedMaterial = material
            mediaView?.fitType = 1
            val mediaViewView = mediaView?.view
            if (mediaViewView != null) {
                // The media view fills the banner width and takes its own height.
                mediaViewView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                (viewWrapper.bannerView as ViewGroup).addView(mediaViewView)
            }
        }
        // A ViewGroup ad choice slot gets a fresh image added inside it. Otherwise a default image
        // is added only when the custom view reports no ad choice view at all. An existing
        // non-ViewGroup ad choice view is left as it is.
        if (null != viewWrapper.adChoiceView && viewWrapper.adChoiceView is ViewGroup) {
            val adChoiceImage = createAdChoiceView(context)
            (viewWrapper.adChoiceView as ViewGroup).addView(adChoiceImage)
        } else {
            if (customMaterialView.adChoiceView == null) {
                // 添加默认的Ad Choice缺省资源 
                val adChoiceImage = createAdChoiceView(context)
                // FrameLayout params replace the margin params from createAdChoiceView, so the
                // gravity below can pin the image to the bottom-end corner of this container.
                val layoutParams =
                    LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.gravity = Gravity.BOTTOM or Gravity.END
                adChoiceImage.layoutParams = layoutParams
                adChoiceImage.setImageResource(R.drawable.ad_choice)
                addView(adChoiceImage)
                // The wrapper receives the default image as its ad choice view before it is
                // registered with armada below.
                viewWrapper.setAdChoiceView(adChoiceImage)
            }
        }
        // Custom views recognised by the wrapper are registered with their width-to-height ratio.
        // All others use the overload without a ratio.
        val customView: View? = if (viewWrapper.isWKBaseCustomView()) {
            Fluyt.armada.registerCustomMaterialView(
                viewWrapper,
                material,
                viewWrapper.widthHeightRatio()
            )
        } else {
            Fluyt.armada.registerCustomMaterialView(viewWrapper, material)
        }
        // 绘制标题 
        if (null != viewWrapper.titleView && viewWrapper.titleView is TextView) {
            (viewWrapper.titleView as TextView).text = material.title
        }
        // icon
        if (null != viewWrapper.iconView && viewWrapper.iconView is ImageView) {
            // Without an icon the icon slot is hidden rather than left empty.
            if (material.hasIcon()) {
                material.loadIcon(viewWrapper.iconView as ImageView)
            } else {
                viewWrapper.iconView?.visibility = GONE
            }
        }
        // 广告描述 
        if (null != viewWrapper.descriptionView && viewWrapper.descriptionView is TextView) {
            // TextUtils.isEmpty is true for both null and "", so either case hides the description
            // slot.
            if (!TextUtils.isEmpty(material.description)) {
                (viewWrapper.descriptionView as TextView).text = material.description
            } else {
                viewWrapper.descriptionView?.visibility = GONE
            }
        }
        // CTA按钮文字 
        if (null != viewWrapper.ctaView && viewWrapper.ctaView is TextView) {
            // An empty action title falls back to the open_connection string resource, so the CTA
            // is never blank.
            if (!TextUtils.isEmpty(material.actionTitle)) {
                (viewWrapper.ctaView as TextView).text = material.actionTitle
            } else {
                (viewWrapper.ctaView as TextView).setText(R.string.open_connection)
            }
        }
        if (customView != null) {
            customView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // A view can have only one parent, so it must be detached first. addView would throw
            // IllegalStateException if it were still attached elsewhere.
            val oldParent = customView.parent
            if (oldParent is ViewGroup) {
                oldParent.removeView(customView)
            }
            // Index 0 places the registered view beneath any default ad choice image added
            // earlier, so that image stays drawn on top.
            addView(customView, 0)
        }
        // onShown runs even when armada returned no view.
        material.onShown()
    }

    /**
     * Builds a wrap-content ImageView showing the ad_choice drawable, with margin layout params so
     * the slot it joins can position it.
     */
    private fun createAdChoiceView(context: Context): ImageView {
        val adChoiceImage = ImageView(context)
        adChoiceImage.layoutParams =
            ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        adChoiceImage.setImageResource(R.drawable.ad_choice)
        return adChoiceImage
    }
}

/*
 * Hosts a material view produced by an IArmada factory and supplies it with a style whose colors
 * and drawables come from this view's fields. Construction fills the fields from library resource
 * defaults and then lets XML attributes override them. The first public call that takes a factory
 * creates the child with an anonymous IMaterialViewStyle, which reads the fields on each call.
 * That call also adds the child and caches it. setMaterialViewStyle can run before or after this:
 * it overwrites the fields and, if the child already exists, forwards the style to it.
 */
package com.gardavio.android.armada.compat

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialView
import com.gardavio.android.armada.api.IMaterialViewStyle
import com.gardavio.android.armada.api.IShimmerParam

import kotlin.TypeCastException

/**
 * Open, with setMaterial as its only open member.
 */
open class ArmadaViewCompat @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private var mTitleColor = 0
    private var mCtaColor = 0
    private var mBackground: Drawable? = null
    private var mCtaBackground: Drawable? = null
    private var mDescriptionColor = 0
    /**
     * The icon and title bar backgrounds get no resource default. They stay null unless XML or
     * setMaterialViewStyle sets them.
     */
    private var mIconBackground: Drawable? = null
    private var mTagBackground: Drawable? = null
    private var mTagTextColor: Int = 0
    private var mTitleBarBackground: Drawable? = null
    private var mMaterialView: IMaterialView? = null
    private var mCtaShimmer: Boolean = false
    private var mCtaElevation: Int = 0

    init {
        // Runs even when attrs is null, so a view built in code still gets the resource defaults.
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        val resources = context.resources
        mTitleColor = resources.getColor(R.color.white_ad_text_color)
        mDescriptionColor = resources.getColor(R.color.white_ad_text_color)
        mCtaColor = resources.getColor(R.color.white_ad_cta_color)
        mBackground = resources.getDrawable(R.drawable.white_material_bg)
        mCtaBackground = resources.getDrawable(R.drawable.white_material_cta_bg)
        mTagBackground = resources.getDrawable(R.drawable.material_tag_bg)
        mTagTextColor = resources.getColor(R.color.material_tag_text_color)
        mCtaShimmer = false
        mCtaElevation = 0
        // Each color read falls back to the resource default just loaded, so an unset attribute
        // keeps that default.
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ArmadaViewCompat)
            mTitleColor =
                typedArray.getColor(R.styleable.ArmadaViewCompat_adTitleTextColor, mTitleColor)
            mCtaColor = typedArray.getColor(R.styleable.ArmadaViewCompat_adCtaTextColor, mCtaColor)
            mDescriptionColor = typedArray.getColor(
                R.styleable.ArmadaViewCompat_adDescriptionTextColor,
                mDescriptionColor
            )
            // Drawable attributes are read as resource ids, which are 0 when unset, and resolved
            // by drawableFromStyle.
            mBackground = drawableFromStyle(
                resources,
                typedArray.getResourceId(R.styleable.ArmadaViewCompat_adBackground, 0),
                mBackground
            )
            mCtaBackground = drawableFromStyle(
                resources,
                typedArray.getResourceId(R.styleable.ArmadaViewCompat_adCtaBackground, 0),
                mCtaBackground
            )
            mIconBackground = drawableFromStyle(
                resources,
                typedArray.getResourceId(R.styleable.ArmadaViewCompat_adIconBackground, 0),
                mIconBackground
            )
            mTagBackground = drawableFromStyle(
                resources,
                typedArray.getResourceId(R.styleable.ArmadaViewCompat_adTag, 0),
                mTagBackground
            )
            mTagTextColor =
                typedArray.getColor(R.styleable.ArmadaViewCompat_adTagTextColor, mTagTextColor)
            mTitleBarBackground = drawableFromStyle(
                resources,
                typedArray.getResourceId(R.styleable.ArmadaViewCompat_adTitleBarBackground, 0),
                mTitleBarBackground
            )
            // Shimmer falls back to false here, not to any earlier value.
            mCtaShimmer = typedArray.getBoolean(R.styleable.ArmadaViewCompat_ctaShimmer, false)
            // Elevation is read as a resource id and turned into whole pixels. An attribute that
            // is not a resource reference gives id 0, and so an elevation of 0.
            mCtaElevation = dimenFromStyle(
                resources,
                typedArray.getResourceId(R.styleable.ArmadaViewCompat_ctaElevation, 0),
                0
            )
            typedArray.recycle()
        }
    }

    // Tries the id as a drawable first, then as a color; keeps the default if neither resolves.
    private fun drawableFromStyle(
        resources: Resources,
        id: Int,
        default: Drawable?
    ): Drawable? {
        // An id of 0 or less means the attribute was not set. For example, an unset
        // adIconBackground gives 0, and this returns the null default.
        if (id <= 0) {
            return default
        }
        // A missing drawable is logged rather than thrown, and the color path is tried next.
        try {
            val drawable = resources.getDrawable(id)
            if (null != drawable) {
                return drawable
            }
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        // If getDrawable threw for this id, a color resource with the same id becomes a solid
        // ColorDrawable. If that also throws, the caller's default is returned.
        return try {
            val color = resources.getColor(id)
            ColorDrawable(color)
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
            default
        }
    }

    /**
     * Uses the same fallback pattern for a pixel size: an id of 0 or a missing resource leaves the
     * default.
     */
    private fun dimenFromStyle(
        resources: Resources,
        id: Int,
        default: Int
    ): Int {
        var dimension = default
        if (id > 0) try {
            dimension = resources.getDimensionPixelSize(id)
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        return dimension
    }

    // Created lazily with a style backed by this view's fields, then added as a child.
    private fun getMaterialView(armada: IArmada): IMaterialView {
        if (mMaterialView == null) {
            // The style keeps no copies of its values. Each getter reads the current field, so
            // field changes made later are seen whenever the child asks the style again.
            mMaterialView = armada.createMaterialView(object : IMaterialViewStyle {
                override fun getTitleTextColor(): Int {
                    return mTitleColor
                }

                override fun getTitleBackground(): Drawable? {
                    return mTitleBarBackground
                }

                override fun getCTATextColor(): Int {
                    return mCtaColor
                }

                override fun getDescriptionTextColor(): Int {
                    return mDescriptionColor
                }

                override fun getBackground(): Drawable? {
                    return mBackground
                }

                override fun getCTABackground(): Drawable? {
                    return mCtaBackground
                }

                override fun getIconBackground(): Drawable? {
                    return mIconBackground
                }

                override fun getTagBackground(): Drawable? {
                    return mTagBackground
                }

                override fun getTagTextColor(): Int {
                    return mTagTextColor
                }

                override fun getCTAElevation(): Int {
                    return mCtaElevation
                }

                override fun shimmerEnabled(): Boolean {
                    return mCtaShimmer
                }
            })
            // The child view is only added when one exists, and it gets this view's width and
            // height.
            val materialView = mMaterialView?.getView()
            val layout = layoutParams
            if (materialView != null) {
                val params = ViewGroup.LayoutParams(layout.width, layout.height)
                materialView.layoutParams = params
                this.addView(materialView)
            }
        }
        // Throws TypeCastException when the factory returned null, and the next call asks the
        // factory again.
        return mMaterialView ?: throw TypeCastException()
    }

    fun setRootViewCached(cached: Boolean, armada: IArmada) {
        getMaterialView(armada).setRootViewCached(cached)
    }

    /**
     * Copies every value out of the given style into the fields, so a child created later sees
     * them through the anonymous style. A child that already exists receives the given style
     * object itself.
     */
    fun setMaterialViewStyle(style: IMaterialViewStyle) {
        mTitleColor = style.getTitleTextColor()
        mDescriptionColor = style.getDescriptionTextColor()
        mCtaColor = style.getCTATextColor()
        mBackground = style.getBackground()
        mCtaBackground = style.getCTABackground()
        mIconBackground = style.getIconBackground()
        mTagBackground = style.getTagBackground()
        mTagTextColor = style.getTagTextColor()
        mTitleBarBackground = style.getTitleBackground()
        mCtaShimmer = style.shimmerEnabled()
        mCtaElevation = style.getCTAElevation()
        mMaterialView?.setMaterialViewStyle(style)
    }

    /**
     * Returns whatever the child reports for this material and text.
     */
    open fun setMaterial(material: IEmbeddedMaterial, text: String, armada: IArmada): Boolean {
        return getMaterialView(armada).setMaterial(material, text)
    }

    fun setShimmerParam(param: IShimmerParam, armada: IArmada) {
        getMaterialView(armada).setShimmerParam(param)
    }
}

/*
 * Wraps a media view made by an IArmada factory in a FrameLayout so that it can be declared in
 * XML. Corner, fit type and media style settings are read from attributes at construction. They
 * are applied once, when the first public call builds the child through getMaterialMediaView.
 * Unlike the image wrapper, this one accepts a null factory result, and the public methods then do
 * nothing.
 */
package com.gardavio.android.armada.compat

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialMediaView
import com.gardavio.android.armada.api.MediaStyle

class ArmadaMdViewCompat @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Corner flags here default to false, so a radius set in XML rounds no corner unless some
     * flags are also set. The fit type defaults to 1.
     */
    private var mRadius: Float = 0f
    private var mLeftTop = false
    private var mRightTop = false
    private var mLeftBottom = false
    private var mRightBottom = false
    private var mFitType = 1
    private var mMediaStyle = MediaStyle.MEDIA_STYLE_ORIGINAL
    private var mMaterialMediaView: IMaterialMediaView? = null

    init {
        attrs?.run { init(context, this) }
    }

    private fun init(context: Context, attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ArmadaMdViewCompat)
        mRadius = typedArray.getDimension(R.styleable.ArmadaMdViewCompat_fluytCornerRadius, 0f)
        mLeftTop = typedArray.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnLeftTop, false)
        mRightTop =
            typedArray.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnRightTop, false)
        mLeftBottom =
            typedArray.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnLeftBottom, false)
        mRightBottom =
            typedArray.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnRightBottom, false)
        mFitType = typedArray.getInt(R.styleable.ArmadaMdViewCompat_fitType, 1)
        mMediaStyle = typedArray.getInt(R.styleable.ArmadaMdViewCompat_mediaStyle, MediaStyle.MEDIA_STYLE_ORIGINAL)
        typedArray.recycle()
    }

    // Created lazily and added as a child on first use.
    private fun getMaterialMediaView(armada: IArmada): IMaterialMediaView? {
        if (mMaterialMediaView == null) {
            // The result is stored even when it is null, so a null result leaves the field empty
            // and the next use calls the factory again.
            mMaterialMediaView = armada.createMaterialMediaView()
            val mediaView = mMaterialMediaView
            if (mediaView != null) {
                mediaView.setFitType(mFitType)
                mediaView.setCorners(mRadius, mLeftTop, mRightTop, mLeftBottom, mRightBottom)
                mediaView.setMediaStyle(mMediaStyle)
                val realMediaView = mediaView.getView()
                // The child gets its own params that copy this view's width and height, so it
                // takes the wrapper's size.
                val layout = layoutParams
                val params = ViewGroup.LayoutParams(layout.width, layout.height)
                realMediaView.layoutParams = params
                this.addView(realMediaView)
            }
        }
        return mMaterialMediaView
    }

    fun setCorners(
        radius: Float,
        leftTop: Boolean,
        rightTop: Boolean,
        leftBottom: Boolean,
        rightBottom: Boolean,
        armada: IArmada
    ) {
        // Goes straight to the child without updating the stored corner fields. Those fields only
        // matter at creation, so the XML corners are applied first and then replaced.
        getMaterialMediaView(armada)?.setCorners(radius, leftTop, rightTop, leftBottom, rightBottom)
    }

    fun setEmbeddedMaterial(material: IEmbeddedMaterial, armada: IArmada) {
        getMaterialMediaView(armada)?.setEmbeddedMaterial(material)
    }

    fun setFitType(fitType: Int, armada: IArmada) {
        getMaterialMediaView(armada)?.setFitType(fitType)
    }

    /**
     * Takes no factory and never creates the child, so before any other call it does nothing. The
     * reference is not cleared, so later calls reach the same child object.
     */
    fun recycle() {
        mMaterialMediaView?.recycle()
    }
}

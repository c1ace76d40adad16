/*
 * Wraps an image view made by an IArmada factory inside a FrameLayout so that it can be declared
 * in XML. Corner settings are read from XML attributes at construction and kept in fields. They
 * are handed to the produced view once, when the first public call creates it through
 * getMaterialImageView. Every public method takes the factory and goes through that lazy getter,
 * so whichever call comes first decides when the child is built and added.
 */
package com.gardavio.android.armada.compat

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IMaterialImageView
import com.gardavio.android.armada.api.ImageBitmapChangeListener

import kotlin.TypeCastException

class ArmadaImgViewCompat @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(
    context,
    attrs,
    defStyle
) {

    /**
     * Corner radius in pixels, plus one flag per corner. All four flags default to true, so a
     * radius set alone rounds every corner.
     */
    private var mRadius: Float = 0f
    private var mLeftTop = true
    private var mRightTop = true
    private var mLeftBottom = true
    private var mRightBottom = true
    private var mMaterialImageView: IMaterialImageView? = null

    /**
     * Without attrs the fields keep their initial values, which are radius 0 and all corners on.
     */
    init {
        attrs?.run { init(context, this) }
    }

    private fun init(context: Context, attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ArmadaImgViewCompat)
        mRadius = typedArray.getDimension(R.styleable.ArmadaImgViewCompat_fluytCornerRadius, 0f)
        mLeftTop = typedArray.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnLeftTop, true)
        mRightTop =
            typedArray.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnRightTop, true)
        mLeftBottom =
            typedArray.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnLeftBottom, true)
        mRightBottom =
            typedArray.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnRightBottom, true)
        typedArray.recycle()
    }

    // Created lazily and added as a child on first use.
    private fun getMaterialImageView(armada: IArmada): IMaterialImageView {
        // Only the first successful call creates the child, and later calls reuse it, so the
        // factory passed on later calls is not used.
        if (mMaterialImageView == null) {
            val imageView = armada.createMaterialImageView()
            if (imageView != null) {
                mMaterialImageView = imageView
                imageView.setCorners(
                    mRadius,
                    mLeftTop,
                    mRightTop,
                    mLeftBottom,
                    mRightBottom
                )
                val realImageView = imageView.getView()
                // The child gets a fresh params object copying this view's width and height, so a
                // wrapper sized MATCH_PARENT by 200px gives a child of the same size.
                val layout = layoutParams
                val params = ViewGroup.LayoutParams(layout.width, layout.height)
                realImageView.layoutParams = params
                this.addView(realImageView)
            }
        }
        // If the factory returned null, nothing is cached or added and this throws
        // TypeCastException. The next call asks the factory again.
        return mMaterialImageView ?: throw TypeCastException()
    }

    fun setImageBitmapChangeListener(listener: ImageBitmapChangeListener, armada: IArmada) {
        getMaterialImageView(armada).setImageBitmapChangeListener(listener)
    }

    fun stopLoading(armada: IArmada) {
        getMaterialImageView(armada).stopLoading()
    }

    fun getImageBitmap(armada: IArmada): Bitmap? {
        return getMaterialImageView(armada).getImageBitmap()
    }

    /**
     * Goes straight to the child and leaves the stored fields unchanged, since those fields are
     * only read when the child is created.
     */
    fun setCorners(radius: Float, armada: IArmada) {
        return getMaterialImageView(armada).setCorners(radius)
    }

    fun setCorners(
        radius: Float,
        leftTop: Boolean,
        rightTop: Boolean,
        leftBottom: Boolean,
        rightBottom: Boolean,
        armada: IArmada
    ) {
        return getMaterialImageView(armada).setCorners(radius, leftTop, rightTop, leftBottom, rightBottom)
    }

    fun getImageView(armada: IArmada): ImageView {
        return getMaterialImageView(armada).getView()
    }
}

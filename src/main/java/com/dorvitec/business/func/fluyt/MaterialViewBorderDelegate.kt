/*
 * Switches a material view or banner view between its own padding and margins and a layout with no
 * horizontal insets, depending on whether the material is a strip. Each method snapshots the
 * view's padding and margins the first time it runs and rebuilds from that snapshot on every later
 * call. The two methods keep separate snapshots, so one delegate serves one material view and one
 * banner view. Strip materials lose left and right padding and margins while keeping top and
 * bottom. Other materials get the snapshot back.
 */
package com.dorvitec.business.func.fluyt

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IStripMaterial

class MaterialViewBorderDelegate constructor() {

    private var mMaterialViewPaddingRect: Rect? = null

    private var mMaterialViewMarginRect:Rect? = null

    private var mBannerPaddingRect: Rect? = null

    private var mBannerMarginRect:Rect? = null

    fun adjustBorder(view: View, material: IEmbeddedMaterial) {
        // The snapshot is taken only once, so padding changed elsewhere after the first call is
        // replaced by the snapshot in the non-strip branch.
        if (mMaterialViewPaddingRect == null) {
            mMaterialViewPaddingRect = Rect()
            mMaterialViewPaddingRect!!.left = ViewCompat.getPaddingStart(view)
            mMaterialViewPaddingRect!!.right = ViewCompat.getPaddingEnd(view)
            mMaterialViewPaddingRect!!.top = view.paddingTop
            mMaterialViewPaddingRect!!.bottom = view.paddingBottom
        }

        if (mMaterialViewMarginRect == null) {
            // The declared non-null type means the view must already have layout params, or this
            // line throws.
            val params: ViewGroup.LayoutParams = view.layoutParams
            mMaterialViewMarginRect = getMarginRect(params)
        }


        if (material is IStripMaterial) {
            // Top and bottom come from the view's current padding, not the snapshot.
            view.setPadding(0, view.paddingTop, 0, view.paddingBottom)
            val params: ViewGroup.LayoutParams? = view.layoutParams
            if (params is ViewGroup.MarginLayoutParams) {
                // Example: a snapshot margin of (16, 8, 16, 8) gives a target of (0, 8, 0, 8), and
                // nothing changes if the view already has that.
                val rect = Rect(0, mMaterialViewMarginRect!!.top, 0, mMaterialViewMarginRect!!.bottom)
                if (rect != getMarginRect(params)) {
                    params.setMargins(0, mMaterialViewMarginRect!!.top, 0, mMaterialViewMarginRect!!.bottom)
                    // Reassigning layoutParams makes the view request layout, so the new margins
                    // take effect.
                    view.layoutParams = params
                }
            }
        } else {
            view.setPadding(
                    mMaterialViewPaddingRect!!.left,
                    mMaterialViewPaddingRect!!.top,
                    mMaterialViewPaddingRect!!.right,
                    mMaterialViewPaddingRect!!.bottom
            )
            val params: ViewGroup.LayoutParams? = view.layoutParams
            if (params is ViewGroup.MarginLayoutParams) {
                val rect = getMarginRect(params)
                // Rect equality compares all four sides, so an already restored view is left
                // untouched.
                if (rect != mMaterialViewMarginRect) {
                    params.setMargins(
                            mMaterialViewMarginRect!!.left,
                            mMaterialViewMarginRect!!.top,
                            mMaterialViewMarginRect!!.right,
                            mMaterialViewMarginRect!!.bottom
                    )
                    view.layoutParams = params
                }
            }
        }

    }

    /**
     * Same logic as adjustBorder, but with the banner's own snapshot fields.
     */
    fun adjustBannerBorder(view: View, material: IEmbeddedMaterial) {
        if (mBannerPaddingRect == null) {
            mBannerPaddingRect = Rect()
            mBannerPaddingRect!!.left = ViewCompat.getPaddingStart(view)
            mBannerPaddingRect!!.right = ViewCompat.getPaddingEnd(view)
            mBannerPaddingRect!!.top = view.paddingTop
            mBannerPaddingRect!!.bottom = view.paddingBottom
        }
        if (mBannerMarginRect == null) {
            mBannerMarginRect = Rect()
            val params: ViewGroup.LayoutParams = view.layoutParams
            mBannerMarginRect = getMarginRect(params)
        }
        if (material is IStripMaterial) {
            // Only the horizontal padding is zeroed, and the current vertical padding is kept.
            view.setPadding(0, view.paddingTop, 0, view.paddingBottom)
            val params: ViewGroup.LayoutParams? = view.layoutParams
            if (params is ViewGroup.MarginLayoutParams) {
                // The target keeps the snapshot's top and bottom margins with zero left and right.
                val rect = Rect(0, mBannerMarginRect!!.top, 0, mBannerMarginRect!!.bottom)
                if (rect != getMarginRect(params)) {
                    params.setMargins(0, mBannerMarginRect!!.top, 0, mBannerMarginRect!!.bottom)
                    view.layoutParams = params
                }
            }
        } else {
            view.setPadding(
                    mBannerPaddingRect!!.left,
                    mBannerPaddingRect!!.top,
                    mBannerPaddingRect!!.right,
                    mBannerPaddingRect!!.bottom
            )
            val params: ViewGroup.LayoutParams? = view.layoutParams
            if (params is ViewGroup.MarginLayoutParams) {
                val rect = getMarginRect(params)
                // Margins are rewritten only when any side differs from the banner snapshot.
                if (rect != mBannerMarginRect) {
                    params.setMargins(
                            mBannerMarginRect!!.left,
                            mBannerMarginRect!!.top,
                            mBannerMarginRect!!.right,
                            mBannerMarginRect!!.bottom
                    )
                    view.layoutParams = params
                }
            }
        }

    }


    /**
     * Layout params without margins yield an all-zero Rect, so such a view's margin snapshot is
     * zeros. The callers only write margins for MarginLayoutParams anyway.
     */
    private fun getMarginRect(params: ViewGroup.LayoutParams): Rect {
        val rect = Rect()
        if (params is ViewGroup.MarginLayoutParams) {
            rect.left = params.leftMargin
            rect.top = params.topMargin
            rect.right = params.rightMargin
            rect.bottom = params.bottomMargin
        }
        return rect
    }
}

/*
 * A placeholder ImageView that, while it has no bitmap and animation is on, paints a grey
 * background with three dots in a row, highlighting one in turn. The animation keeps itself going
 * by scheduling its own redraws. The view also keeps a lazily created map that caches child
 * lookups by id.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import com.gardavio.android.armada.R

import java.util.HashMap

/**
 *- 加载中的占位视图
 *- 未设置图片时绘制灰色背景和三个轮流高亮的圆点
 */
class ArmadaLoadingView : ImageView {

    /**
     * Zero means the animation has not started; it is reset to zero whenever drawing is skipped,
     * so a later run starts again from the first dot.
     */
    private var startTimeMs: Long = 0L
    companion object {
        /**
         * Held in the companion, so this value is shared by every instance.
         */
        private var frameIntervalMs = 500L
    }

    private val paintLazy : Paint by lazy {
        Paint().apply { isAntiAlias = true }
    }

    // 是否已设置待展示的 image ，若是则不显示加载动画
    private var hasImage = false

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        // Only this setter updates the flag.
        hasImage = (bm != null)
    }

    private var needAnimation = true
    fun setNeedAnimation(need: Boolean) {
        needAnimation = need
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onDraw(canvas: Canvas) {
        try {
            if (hasImage || !needAnimation) {
                startTimeMs = 0L
            } else {
                canvas.drawColor(0xffededed.toInt())
                if (startTimeMs == 0L) {
                    startTimeMs = System.currentTimeMillis()
                }
                // For example, 1200 ms elapsed gives 1200 / 500 = 2, and 2 % 3 = 2, so the third
                // dot is white; at 1600 ms the index wraps to 0.
                val index = ((System.currentTimeMillis() - startTimeMs) / frameIntervalMs % 3).toInt()
                val cx = (width / 2).toFloat()
                val cy = (height / 2).toFloat()
                val r = resources.getDimension(R.dimen.ad_progress_size)
                for (i in 0..2) {
                    mPaint.color = if (index == i) Color.WHITE else 0xffc6c6c6.toInt()
                    // The dots are centred at cx - 2r, cx and cx + 2r with radius r / 2, which
                    // leaves a gap of r between neighbours.
                    canvas.drawCircle(cx + (i - 1) * 2 * r, cy, r / 2, mPaint)
                }
                // Redraws every 100 ms while this branch runs; the loop stops once an image is set
                // or animation is turned off.
                postInvalidateDelayed(100)
            }
            // Runs after the dots are drawn, so any image is painted over them.
            super.onDraw(canvas)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private inline val mPaint : Paint
        get() = paintLazy

    private var viewCache : HashMap<Int, View?>? = null

    /**
     * 若传入的id[Int]对应的[View]不在 viewCache 中，则会使用 findViewById 去寻找
     * 并将其加入 viewCache
     */
    fun findCachedView(id: Int): View? {
        // A null result is stored too, but `?:` treats a stored null as a miss and searches again.
        return (viewCache ?: HashMap<Int, View?>().also { viewCache = it } )[id]
            ?: findViewById<View?>(id).also { viewCache!![id] = it }
    }

    /**
     * 清除所有已缓存的 viewCache
     */
    fun clearCache() {
        viewCache?.clear()
    }
}

/*
 * Fills the view with a solid dark colour, then draws a white circle whose radius is half the
 * height. The circle's centre sits below the middle, so only its upper arc shows. It also keeps
 * the same id-to-view lookup cache with lazy creation.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import java.util.HashMap

/**
 * PT2 背景View
 */
class PT2BgView : View {

    private var viewCache : HashMap<Int, View?>? = null

    private val paintLazy : Paint by lazy {
        Paint().apply { isAntiAlias = true }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(-0xe9e2c5)

        val r = (height / 2).toFloat()
        val cx = (width / 2).toFloat()
        // The centre is at 0.5h + 0.435h = 0.935h, so the top of the circle lies at 0.435h. For
        // example, a height of 200 gives r = 100, cy = 187 and a top edge at 87.
        val cy = (height /2).toFloat() + r * 0.87f
        mPaint.color = Color.WHITE
        canvas.drawCircle(cx, cy, r, mPaint)
    }

    private inline val mPaint : Paint
        get() = paintLazy

    /**
     * 若传入的id[Int]对应的[View]不在 viewCache 中，则会使用 findViewById 去寻找
     * 并将其加入 viewCache
     */
    fun findCachedView(id: Int): View? {
        // The map is created on first use; a stored null entry triggers a fresh findViewById.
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

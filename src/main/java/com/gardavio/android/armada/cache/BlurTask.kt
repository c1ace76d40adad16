/*
 * Blurs a bitmap off the main thread and hands the result to a BlurredImageRequest. doInBackground
 * blurs the first bitmap passed to execute, and onPostExecute forwards the result, which may be
 * null, to request.showBitmap on the UI thread. The companion blur shrinks the source so its
 * longer side is close to sampleRate pixels. It then runs a two-pass stack blur: a horizontal pass
 * into separate r, g, b arrays, then a vertical pass back into the pixel array. The returned
 * bitmap is the scaled copy, so it is smaller than the input, and null comes back for a recycled
 * source, empty dimensions, or a failed scale or copy.
 */
package com.gardavio.android.armada.cache

import android.graphics.Bitmap
import android.os.AsyncTask

class BlurTask(private val request: BlurredImageRequest) : AsyncTask<Bitmap, Void, Bitmap?>() {

    override fun doInBackground(vararg params: Bitmap): Bitmap? = blur(params[0])

    override fun onPostExecute(result: Bitmap?) = deliverResult(result)

    /**
     * Checks isRecycled first, because reading pixels of a recycled bitmap throws. The fixed
     * radius of 25 is in source pixels and is later divided by the sample size.
     */
    protected fun blur(vararg bitmaps: Bitmap): Bitmap? =
            if (bitmaps[0].isRecycled) null else blur(bitmaps[0], 25)

    protected fun deliverResult(bitmap: Bitmap?) = request.showBitmap(bitmap)

    companion object {

        // Target length in pixels for the longer side of the downscaled copy that the blur works
        // on.
        private var sampleRate = 100

        // Downscales the bitmap and applies a stack blur to the scaled copy.
        fun blur(sentBitmap: Bitmap, radius: Int): Bitmap? {

            val maxHeight = sentBitmap.height
            val maxWidth = sentBitmap.width
            // A radius below 1 would give a window with no neighbours, so it returns null instead
            // of an unblurred copy.
            if (maxHeight <= 0 || maxWidth <= 0 || radius < 1) {
                return null
            }

            // For example, 1000x600 gives max(600/100, 1000/100) = 10, so the copy is 100x60. A
            // source under 100 pixels on both sides gives 0, which is raised to 1 to avoid
            // dividing by zero.
            var sampleSize = Math.max(maxHeight / sampleRate, maxWidth / sampleRate)
            if (sampleSize <= 0) {
                sampleSize = 1
            }
            var scaledBitmap: Bitmap? = null
            try {
                scaledBitmap = Bitmap.createScaledBitmap(
                        sentBitmap, maxWidth / sampleSize, maxHeight / sampleSize, false)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (null == scaledBitmap) return null
            // setPixels at the end needs a mutable bitmap. The RGB_565 copy drops alpha and lowers
            // colour depth.
            if (!scaledBitmap.isMutable) {
                try {
                    scaledBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return null
                }

                if (null == scaledBitmap) return null
            }

            // The radius shrinks with the image so the blur looks about the same on the copy. For
            // example, 25 / 10 = 2, and any result below 1 is raised to 1.
            val scaledRadius = radius / sampleSize
            var realRadius = scaledRadius
            if (realRadius < 1)
                realRadius = 1

            val w = scaledBitmap.width
            val h = scaledBitmap.height
            val wh = w * h
            // pix holds the copy's ARGB ints row by row, so pixel (x, y) sits at y * w + x.
            val pix = IntArray(wh)
            scaledBitmap.getPixels(pix, 0, w, 0, 0, w, h)

            val wm = w - 1
            val hm = h - 1
            // div is the window width. Kernel weights rise linearly to the centre, so radius 2
            // weights the window as 1, 2, 3, 2, 1, which sums to 9, or (radius + 1)^2.
            val div = realRadius + realRadius + 1

            val r = IntArray(wh)
            val g = IntArray(wh)
            val b = IntArray(wh)
            var yw: Int
            var yi: Int
            val size = Math.max(w, h)
            val vmin = IntArray(size)
            // dv is a division table: dv[s] = s / (radius + 1)^2, so a weighted sum maps straight
            // to an averaged channel value. For radius 2, divSum is 3 and the table has 9 * 256 =
            // 2304 entries, just over the largest sum of 255 * 9 = 2295.
            val divSum = div + 1 shr 1
            val dvLen = divSum * divSum * 256
            val dv = IntArray(dvLen)
            for (i in 0 until dvLen) {
                dv[i] = i / (divSum * divSum)
            }

            // Circular buffer holding the RGB of the div pixels currently in the window.
            // stackpointer marks the centre slot.
            val stack = Array(div) { IntArray(3) }
            var stackpointer: Int
            var rbs: Int
            val r1 = realRadius + 1
            var rinsum: Int
            var goutsum: Int
            var boutsum: Int

            var x: Int
            var y: Int
            var i: Int
            var p: Int
            var rsum: Int
            var gsum: Int
            var bsum: Int
            var routsum: Int
            var ginsum: Int
            var binsum: Int
            var rinsum2: Int
            var ginsum2: Int
            var binsum2: Int
            var yp: Int
            y = 0
            yi = 0
            yw = yi
            // Horizontal pass. Each row is blurred on its own, and the results go into r, g, b at
            // the same index as in pix.
            while (y < h) {
                rsum = 0
                gsum = rsum
                bsum = gsum
                routsum = bsum
                goutsum = routsum
                boutsum = goutsum
                rinsum2 = boutsum
                ginsum2 = rinsum2
                binsum2 = ginsum2
                i = -realRadius
                while (i <= realRadius) {
                    // Indices clamp to [0, wm], so left of the row the first pixel repeats. A row
                    // narrower than the window repeats its last pixel.
                    p = pix[yi + Math.min(wm, Math.max(i, 0))]
                    val sir: IntArray = stack[i + realRadius]
                    sir[0] = p.and(0xff0000).shr(16)
                    sir[1] = p.and(0x00ff00).shr(8)
                    sir[2] = p.and(0x0000ff)
                    rbs = r1 - Math.abs(i)
                    rsum += sir[0] * rbs
                    gsum += sir[1] * rbs
                    bsum += sir[2] * rbs
                    // Pixels right of the centre feed one half-sum, and the centre and pixels left
                    // of it feed the other. After the swap below, rinsum holds the right half and
                    // rinsum2 the left half including the centre.
                    if (i > 0) {
                        rinsum2 += sir[0]
                        ginsum2 += sir[1]
                        binsum2 += sir[2]
                    } else {
                        routsum += sir[0]
                        goutsum += sir[1]
                        boutsum += sir[2]
                    }
                    i++
                }
                stackpointer = realRadius

                rinsum = rinsum2
                ginsum = ginsum2
                binsum = binsum2
                rinsum2 = routsum
                ginsum2 = goutsum
                binsum2 = boutsum

                x = 0
                while (x < w) {
                    // If any running sum falls outside the dv table, this x is skipped. Its r, g,
                    // b entries stay 0 and the window is not advanced.
                    if (rsum >= dv.size || gsum >= dv.size || bsum >= dv.size) {
                        //data overflow
                        x++
                        continue
                    }
                    r[yi] = dv[rsum]
                    g[yi] = dv[gsum]
                    b[yi] = dv[bsum]
                    // Sliding by one lowers every weight on the left side by one, so the left
                    // half-sum is removed from the total. The oldest pixel then leaves that half.
                    rsum -= rinsum2
                    gsum -= ginsum2
                    bsum -= binsum2
                    val stackstart = stackpointer - realRadius + div
                    val sir = stack[stackstart % div]
                    rinsum2 -= sir[0]
                    ginsum2 -= sir[1]
                    binsum2 -= sir[2]
                    // The clamped index of the pixel entering on the right depends only on x, so
                    // it is computed on the first row and reused for later rows.
                    if (y == 0) {
                        vmin[x] = Math.min(x + realRadius + 1, wm)
                    }
                    // The incoming pixel overwrites the oldest slot, and its value is added to the
                    // right half and to the total.
                    p = pix[yw + vmin[x]]
                    sir[0] = p.and(0xff0000).shr(16)
                    sir[1] = p.and(0x00ff00).shr(8)
                    sir[2] = p.and(0x0000ff)
                    rinsum += sir[0]
                    ginsum += sir[1]
                    binsum += sir[2]
                    rsum += rinsum
                    gsum += ginsum
                    bsum += binsum
                    // After advancing, the new centre pixel moves from the right half-sum to the
                    // left one. That keeps both halves in step with the weights for the next x.
                    stackpointer = (stackpointer + 1) % div
                    val sir2 = stack[stackpointer % div]

                    rinsum -= sir2[0]
                    ginsum -= sir2[1]
                    binsum -= sir2[2]
                    rinsum2 += sir2[0]
                    ginsum2 += sir2[1]
                    binsum2 += sir2[2]
                    yi++
                    x++
                }
                // yi already advanced once per pixel. yw separately tracks the start of the next
                // row, for reading incoming pixels from pix.
                yw += w
                y++
            }

            // Vertical pass. Each column of the horizontally blurred r, g, b arrays is blurred the
            // same way, and the result is written back into pix.
            x = 0
            while (x < w) {
                rinsum = 0
                ginsum = rinsum
                binsum = ginsum
                rinsum2 = binsum
                ginsum2 = rinsum2
                binsum2 = ginsum2
                rsum = binsum2
                gsum = rsum
                bsum = gsum
                routsum = bsum
                goutsum = routsum
                boutsum = goutsum
                yp = -realRadius * w
                i = -realRadius
                while (i <= realRadius) {
                    // yp starts radius rows above the top, and max(0, yp) clamps those rows to row
                    // 0.
                    yi = Math.max(0, yp) + x
                    val sir = stack[i + realRadius]

                    sir[0] = r[yi]
                    sir[1] = g[yi]
                    sir[2] = b[yi]

                    rbs = r1 - Math.abs(i)

                    rsum += r[yi] * rbs
                    gsum += g[yi] * rbs
                    bsum += b[yi] * rbs

                    if (i > 0) {
                        rinsum2 += sir[0]
                        ginsum2 += sir[1]
                        binsum2 += sir[2]
                    } else {
                        routsum += sir[0]
                        goutsum += sir[1]
                        boutsum += sir[2]
                    }

                    // yp stops advancing once i reaches hm, so on an image shorter than the window
                    // the lowest row repeats. For example, with h = 1, yp stays at row 0.
                    if (i < hm) {
                        yp += w
                    }
                    i++
                }
                rinsum = rinsum2
                ginsum = ginsum2
                binsum = binsum2
                rinsum2 = routsum
                ginsum2 = goutsum
                binsum2 = boutsum

                yi = x
                stackpointer = realRadius
                y = 0
                while (y < h) {
                    // Preserve alpha channel: ( 0xff000000 & pix[yi] )
                    pix[yi] = (0xffffff.inv() and pix[yi]) or ((dv[rsum].shl(16)) or (dv[gsum].shl(8)) or dv[bsum])
                    rsum -= rinsum2
                    gsum -= ginsum2
                    bsum -= binsum2

                    val sir = stack[(stackpointer - realRadius + div) % div]

                    rinsum2 -= sir[0]
                    ginsum2 -= sir[1]
                    binsum2 -= sir[2]

                    if (x == 0) {
                        // vmin now holds row offsets: min(y + radius + 1, hm) * w, computed on
                        // column 0 and reused for every column. Its size of max(w, h) covers both
                        // passes.
                        vmin[y] = Math.min(y + r1, hm) * w
                    }
                    p = x + vmin[y]

                    sir[0] = r[p]
                    sir[1] = g[p]
                    sir[2] = b[p]

                    rinsum += sir[0]
                    ginsum += sir[1]
                    binsum += sir[2]

                    rsum += rinsum
                    gsum += ginsum
                    bsum += binsum

                    stackpointer = (stackpointer + 1) % div
                    val sir2 = stack[stackpointer]

                    rinsum -= sir2[0]
                    ginsum -= sir2[1]
                    binsum -= sir2[2]

                    rinsum2 += sir2[0]
                    ginsum2 += sir2[1]
                    binsum2 += sir2[2]

                    yi += w
                    y++
                }
                x++
            }
            // The blurred pixels go into the downscaled copy, not the source. Callers get the
            // smaller bitmap.
            scaledBitmap.setPixels(pix, 0, w, 0, 0, w, h)
            return scaledBitmap
        }
    }
}

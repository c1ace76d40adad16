/*
 * Decodes an image file in two BitmapFactory passes: a bounds-only pass reads the dimensions,
 * calculateScale turns them and the requested limits into a factor of at most 1, and a second pass
 * decodes with a sample size of ceil(1/scale) in RGB_565.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

class FileBitmapLoader(context: Context) : AbstractBitmapLoader(context) {

    override fun decodeBitmap(path: String, maxWidth: Int, maxHeight: Int): Bitmap? {
        val file = File(path)

        val options: BitmapFactory.Options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // With inJustDecodeBounds set this returns no pixels and only fills outWidth and
        // outHeight; if the size cannot be read they are not positive and calculateScale returns
        // 1.
        var bitmap: Bitmap? = BitmapFactory.decodeFile(file.absolutePath, options)
        val width = options.outWidth
        val height = options.outHeight

        val scale: Float = calculateScale(maxWidth, maxHeight, width, height)
        // Example: a 4000x2000 image with limits 1000x1000 gets scale 0.5, so 1/0.5 = 2 and the
        // sample size is 2.
        val inSampleSize: Int = Math.ceil((1 / scale).toDouble()).toInt()

        options.inSampleSize = inSampleSize
        options.inJustDecodeBounds = false
        options.inPreferredConfig = Bitmap.Config.RGB_565
        bitmap = BitmapFactory.decodeFile(file.absolutePath, options)

        return bitmap
    }

    // Scale factor (never above 1) from the image size to the requested size
    private fun calculateScale(reqWidth: Int, reqHeight: Int, width: Int, height: Int): Float {
        if (width <= 0 || height <= 0) {
            return 1f
        }

        val scale: Float
        // With only one positive limit the factor comes from that side alone; reqWidth 500 on a
        // 2000-wide image gives 0.25.
        if (reqWidth <= 0 || reqHeight <= 0) {
            if (reqWidth > 0) {
                scale = reqWidth.toFloat() / width
            } else if (reqHeight > 0) {
                scale = reqHeight.toFloat() / height
            } else {
                scale = 1f
            }
        } else {
            val widthScale = reqWidth.toFloat() / width
            val heightScale = reqHeight.toFloat() / height

            // Taking the larger factor shrinks the image the least, so neither side drops below
            // its limit: 4000x2000 at 0.5 becomes 2000x1000. If either side already fits, no
            // scaling is applied.
            if (widthScale < 1f && heightScale < 1f) {
                if (widthScale > heightScale) {
                    scale = widthScale
                } else {
                    scale = heightScale
                }
            } else {
                scale = 1f
            }
        }

        // Only the single-limit branch can exceed 1, as when reqWidth 800 meets a 400-wide image
        // and gives 2; the clamp keeps the sample size at 1.
        return if (scale > 1f) 1f else scale
    }
}

/*
 * Writes a real 8×8 PNG to the app's cache directory and gives its path as a material's icon.
 * EmbeddedMaterialAd then loads the icon into an ImageView. The load is asynchronous, so the test
 * polls until the view holds a decoded bitmap, and only then checks that the material reports an
 * icon.
 */
package com.gardavio.android.armada

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.gardavio.android.armada.ArmadaTestHost.TestNative
import com.gardavio.android.armada.ArmadaTestHost.await
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.sdk.AdSession
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileOutputStream

/**
 * The image cache: a material's icon is fetched, decoded and shown in the app's view.
 */
@RunWith(RobolectricTestRunner::class)
class ArmadaImageCacheTest {

    // The prefix that marks a local image is a hidden string: with it empty every url counts as a
    // local file. The cache's index lives behind CachedImageContentProvider, whose URI, database
    // and table names are hidden too, so with them empty the index keeps nothing.
    @Test
    fun iconOfAMaterialIsDecodedIntoTheView() {
        val app = ArmadaTestHost.plugIn(null)
        val file = File(app.cacheDir, "icon.png")
        // use closes the stream, so the file is complete before anything reads it.
        FileOutputStream(file).use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val material = EmbeddedMaterialAd(AdSession(4401), TestNative("Icon", icon = file.absolutePath), 0L, 0)
        val view = ImageView(app)

        material.loadIcon(view)

        // Polls until decoding has put a bitmap on the view.
        await("the icon") { (view.drawable as? BitmapDrawable)?.bitmap != null }
        assertTrue(material.hasIcon())
    }
}

package com.gardavio.android.armada

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.gardavio.android.armada.ArmadaTestHost.TestNative
import com.gardavio.android.armada.api.IMaterialViewStyle
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.sdk.AdSession
import com.gardavio.android.armada.sdk.SessionTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * What armada does in the host app once plugged in: it follows the app's activities and draws
 * materials in its own views.
 */
@RunWith(RobolectricTestRunner::class)
class ArmadaHostTest {

    @Test
    fun sessionTrackerFollowsTheActivitiesOfTheApplication() {
        ArmadaTestHost.plugIn(null)

        Robolectric.buildActivity(Activity::class.java).setup()

        assertEquals(Activity::class.java.name, SessionTracker.getInstance().getTopActivityName())
    }

    @Test
    fun materialViewShowsTheTextsOfAnEmbeddedMaterial() {
        ArmadaTestHost.plugIn(null)
        val style = object : IMaterialViewStyle {
            override fun getTitleTextColor() = 1
            override fun getTitleBackground() = ColorDrawable(0)
            override fun getCTATextColor() = 2
            override fun getDescriptionTextColor() = 3
            override fun getBackground() = ColorDrawable(0)
            override fun getCTABackground() = ColorDrawable(0)
            override fun getIconBackground() = ColorDrawable(0)
            override fun getTagBackground() = ColorDrawable(0)
            override fun getTagTextColor() = 4
            override fun getCTAElevation() = 0
            override fun shimmerEnabled() = false
        }
        val material = EmbeddedMaterialAd(AdSession(4501), TestNative("Title"), 0L, 0)

        val view = ArmadaInitializer.sArmada!!.createMaterialView(style)!!
        assertTrue(view.setMaterial(material, "Ad"))

        val texts = ArrayList<String>()
        fun collect(v: View) {
            if (v is TextView) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(view.view)
        assertTrue(texts.toString(), texts.containsAll(listOf("Title", "Open", "Ad")))
    }
}

/*
 * Plugs armada into a Robolectric application and checks two things the host sees. First,
 * SessionTracker records the top activity once one is set up. Second,
 * EmbeddedMaterialAd.inflateView binds two materials in turn into the same LinearLayout through
 * one LayoutAdViewBinder. So the state the first material leaves on the description view is what
 * the second must undo.
 */
package com.gardavio.android.armada

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.gardavio.android.armada.ArmadaTestHost.TestNative
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.core.LayoutAdViewBinder
import com.gardavio.android.armada.sdk.AdSession
import com.gardavio.android.armada.sdk.SessionTracker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * What armada does in the host app once plugged in: it follows the app's activities.
 */
@RunWith(RobolectricTestRunner::class)
class ArmadaHostTest {

    @Test
    fun sessionTrackerFollowsTheActivitiesOfTheApplication() {
        ArmadaTestHost.plugIn(null)

        // setup() takes the activity through create, start and resume, which the tracker follows.
        Robolectric.buildActivity(Activity::class.java).setup()

        assertEquals(Activity::class.java.name, SessionTracker.getInstance().getTopActivityName())
    }

    // the host hands its ad view back for the next material: a description hidden before shows again
    @Test
    fun reusedAdViewShowsTheDescriptionOfTheNextMaterial() {
        val app = ArmadaTestHost.plugIn(null)
        val description = TextView(app).apply { id = View.generateViewId() }
        val ad = LinearLayout(app).apply { addView(description) }
        // The binder finds the description view by its generated id.
        val binder = LayoutAdViewBinder(0, descriptionId = description.id)

        EmbeddedMaterialAd(AdSession(4701), TestNative("First"), 0L, 0).inflateView(app, binder, ad, FrameLayout(app))
        // The first material has no description, so the view is hidden.
        assertEquals(View.GONE, description.visibility)
        EmbeddedMaterialAd(AdSession(4701), TestNative("Next", description = "Text"), 0L, 0)
            .inflateView(app, binder, ad, FrameLayout(app))
        // The second has one, so the same view shows again with its text.
        assertEquals(View.VISIBLE, description.visibility)
        assertEquals("Text", description.text.toString())
    }
}

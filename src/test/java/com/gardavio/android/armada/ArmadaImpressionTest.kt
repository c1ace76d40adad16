/*
 * Follows one impression record through an activity's lifecycle using Robolectric's
 * ActivityController. Registering a click view creates the material's impressionObserver, and
 * click and close are written to its record. Pausing and stopping leave the record unsent;
 * destroying the activity sends it and removes the observer.
 */
package com.gardavio.android.armada

import android.app.Activity
import android.view.View
import com.gardavio.android.armada.ArmadaTestHost.TestNative
import com.gardavio.android.armada.core.EmbeddedMaterialAd
import com.gardavio.android.armada.sdk.AdSession
import com.gardavio.android.armada.sdk.impression.ImpressionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * A material's impression record: the activity it shows in, followed through the monitor on the
 * Application, decides what is recorded, and the activity's end closes the record.
 */
@RunWith(RobolectricTestRunner::class)
class ArmadaImpressionTest {

    // The record store's database name and SQL are hidden: it opens no database and keeps no record.
    @Test
    fun impressionIsRecordedUntilItsActivityEnds() {
        ArmadaTestHost.plugIn(null)
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val material = EmbeddedMaterialAd(AdSession(4601), TestNative("Shown"), 0L, 0)
        val view = View(controller.get())

        // Registering creates the observer; the view is then set as the content of the resumed
        // activity.
        material.registerClickView(controller.get(), view)
        controller.get().setContentView(view)
        // impressionObserver is non-null only from registration until the activity is destroyed.
        val record = material.impressionObserver!!.impressionRecord
        assertTrue("shown in its resumed activity", record.shown)

        material.onClick()
        // A click stamps viewTime, so it is above zero.
        assertTrue("click recorded", record.viewTime > 0)
        assertTrue(record.clicked)
        assertFalse(record.closed)
        material.onClose()
        assertTrue(record.closed)

        // Pause and stop do not send the record; only destroy does.
        controller.pause().stop()
        assertFalse("a paused activity keeps the record open", record.sent)

        controller.destroy()
        assertTrue(record.sent)
        assertNull(material.impressionObserver)
        assertEquals(0, ImpressionStore.instance.queryAll().size)
    }
}

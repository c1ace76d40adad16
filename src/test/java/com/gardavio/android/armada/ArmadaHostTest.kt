package com.gardavio.android.armada

import android.app.Activity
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

        Robolectric.buildActivity(Activity::class.java).setup()

        assertEquals(Activity::class.java.name, SessionTracker.getInstance().getTopActivityName())
    }
}

/*
 * Checks the app tracer's sessions using a Robolectric activity and the paused main looper's fake
 * clock. The session id survives a one-minute background but is renewed after three minutes. A
 * page traced for 1.5 s adds its duration into the stored session totals. A session that ends
 * during simulated deep sleep still sends its duration records when the app returns.
 */
package com.dorvitec.business.func.apptracer

import android.app.Activity
import android.os.Looper
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk
import com.torrevio.slice.cut.asmr.StringFog
import com.torrevio.slice.cut.asmr.awaitActivation
import com.torrevio.slice.cut.asmr.quitAntiCheat
import com.torrevio.slice.cut.asmr.recordDataPoints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTracerTest {

    /**
     * A getter, so every use reads wwkk.tracer() afresh.
     */
    private val tracer get() = wwkk.tracer()

    /**
     * Advances the looper's clock by the duration and runs every task that falls due within it.
     */
    private fun idleFor(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    @Test
    fun theAppSessionOutlivesOnlyABackgroundShorterThanItsWindow() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val session = tracer.getAppSessionId()
        assertTrue(session.isNotEmpty())
        // While an activity is resumed, isApplicationInForeground gives that activity's class
        // name.
        assertEquals(Activity::class.java.name, tracer.isApplicationInForeground())

        activity.pause().stop()
        assertTrue(tracer.isApplicationInBackground())
        // One minute stays within the session window and three minutes (below) exceeds it, so only
        // the second background produces a new id.
        idleFor(Duration.ofMinutes(1))
        activity.restart().resume()
        assertEquals(session, tracer.getAppSessionId())

        activity.pause().stop()
        idleFor(Duration.ofMinutes(3))
        Thread.sleep(2) // the id is made from the time in ms
        activity.restart().resume()
        assertTrue(tracer.getAppSessionId().isNotEmpty())
        assertNotEquals(session, tracer.getAppSessionId())
    }

    @Test
    fun aSessionThatEndsWhileTheDeviceSleepsStillRecordsItsDuration() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        tracer.traceStart("level", PageType.activity)
        // 1500 ms of looper time pass between traceStart and traceEnd, and that span is the
        // duration expected in the last test.
        idleFor(Duration.ofMillis(1500))
        tracer.traceEnd("level", false, PageType.activity)
        val records = recordDataPoints()

        activity.pause().stop()
        // asleep, the 2-minute report (on the uptime clock) has not run when the app comes back
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(3))
        activity.restart().resume()
        // the keys are hidden: each session-duration record keeps only its from-page
        assertEquals(2, records.count { it == listOf("recordNoFireBase", "", mapOf("" to Activity::class.java.name)) })
    }

    @Test
    fun aPageDurationIsTracedIntoTheSession() {
        awaitActivation()
        // the anti-cheat check writes that key too, on its own thread: stopped
        quitAntiCheat()
        tracer.traceStart("level", PageType.activity)
        idleFor(Duration.ofMillis(1500))
        tracer.traceEnd("level", false, PageType.activity)
        // the session's durations are kept for a restart, under a hidden (so empty) key
        assertEquals(1500L, SharePreUtils.getInstance().getLong(StringFog.decrypt(""), 0))
    }
}

/*
 * Tests armada's auto-cache scheduling. AutoCacheSchedule reads an AdConfig's switch, limit and
 * time windows. ArmadaManager.startAutoCache applies a space's schedule by registering one more
 * AutoCacheReceiver for its alarms. Config updating is switched off during the second test so its
 * settings stay in place, and tearDown turns it back on.
 */
package com.gardavio.android.armada

import com.gardavio.android.armada.api.TestAutoCacheConfig
import com.gardavio.android.armada.http.AdConfig
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.AutoCacheReceiver
import com.gardavio.android.armada.sdk.AutoCacheSchedule
import com.gardavio.android.armada.sdk.TimeWindow
import com.gardavio.android.armada.utility.TestArmadaConfig
import com.gardavio.android.armada.utility.TimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Auto-cache: a space loads on its own within the daily time windows of its config.
 */
@RunWith(RobolectricTestRunner::class)
class ArmadaAutoCacheTest {

    @After
    fun tearDown() {
        TestArmadaConfig.skipConfigUpdating(false)
    }

    // The separators of a window ("HH?mm?HH?mm") are hidden strings: with them empty no window
    // parses, and a space with auto-cache on caches all day.
    @Test
    fun windowsOfTheConfigDoNotParseSoTheSpaceCachesAllDay() {
        val config = AdConfig()
        config.autoCache = true
        config.rbTime = "08:00-10:00,20:00-21:30"
        // rbLimit is a string that the schedule parses into the integer limit.
        config.rbLimit = "3"

        val schedule = AutoCacheSchedule(config)

        assertTrue(schedule.autoCache)
        assertEquals(3, schedule.limit)
        // With no window parsed, neither lookup finds one, whether current or next.
        assertNull(schedule.findWindowOrNext(TimeUtils.now()))
        assertNull(schedule.findWindowContaining(TimeUtils.now()))
        // The constructor must throw IllegalArgumentException; if it returns, the AssertionError
        // fails the test.
        try {
            TimeWindow("08:00-10:00")
            throw AssertionError("the window parsed")
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Test
    fun startingAutoCacheAppliesTheSpacesScheduleAndWaitsForItsAlarms() {
        val app = ArmadaTestHost.plugIn(null)
        val config = TestAutoCacheConfig()
        config.autoCache = true
        config.limit = 2
        config.intervals = arrayOf("08:00-10:00")
        // Without this, a config update could replace the auto-cache settings given to space 4301
        // below.
        TestArmadaConfig.skipConfigUpdating(true)
        TestArmadaConfig.enableAutoCache(4301, true)
        TestArmadaConfig.setAutoCacheConfig(4301, config)
        val manager = ArmadaManager.getInstance()
        manager.createPopupSource(4301)
        // Counts the registered AutoCacheReceivers, so only the one added by startAutoCache is
        // measured.
        fun receivers() = shadowOf(app).registeredReceivers.count { it.broadcastReceiver is AutoCacheReceiver }
        // Receivers registered during setup are counted first, so the assertion looks only at the
        // difference.
        val declared = receivers()

        manager.startAutoCache(4301)

        // startAutoCache registers exactly one receiver and does no caching yet; it waits for its
        // alarms.
        assertEquals(declared + 1, receivers())
    }
}

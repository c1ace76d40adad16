/*
 * Checks that a home-key broadcast is recorded as a data point only while a launch activity built
 * on WKBaseLaunchActivity is resumed. Presses made before it exists, after it stops, or under a
 * plain activity record nothing.
 */
package com.dorvitec.business.utils

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.dorvitec.business.base.WKBaseLaunchActivity
import com.torrevio.slice.cut.asmr.recordDataPoints
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WKBLauncherQuitSaveTest {

    /** A splash with neither enter material: it records nothing of its own. */
    class Splash : WKBaseLaunchActivity() {
        /**
         * With both enter materials off, any record seen must come from the home-key handling.
         */
        override fun isEnterMaterialMaterialEnable() = false
        override fun isEnterSkipMaterialEnable() = false
    }

    private val app = RuntimeEnvironment.getApplication()

    // the receiver's action and the reason's key are hidden (empty)
    private fun pressHome() {
        app.sendBroadcast(Intent("").putExtra("", "homekey"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun homeKeyIsRecordedOnlyWhileTheSplashIsResumed() {
        val calls = recordDataPoints()
        // No splash exists yet, so this press must not be recorded.
        pressHome()
        val splash = Robolectric.buildActivity(Splash::class.java).create().start().resume()
        // The only press made while the splash is resumed.
        pressHome()
        splash.pause().stop()
        pressHome()
        // Under a plain activity this press is not recorded either.
        Robolectric.buildActivity(Activity::class.java).setup()
        pressHome()

        // Exactly one record call, the one made by the press during resume.
        assertEquals(listOf(listOf("record", "", mapOf("" to "homekey"))), calls.filter { it[0] == "record" })
    }
}

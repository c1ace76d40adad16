/*
 * Starts the app's activities through Robolectric as the system would, and checks what the splash,
 * main, exit and resume screens show. The companion registers three test networks once per class
 * load: POPUP fills with a counted TestPopup, NATIVE with one TestNative, and SILENT never
 * answers. setUp empties TestArmadaConfig's groups and stops config updating, so each test's fill
 * calls decide what its spaces load. Each next screen is taken from the app's next started intent,
 * so startedNext calls have to follow the order in which the activities were started.
 */
package com.torrevio.slice.cut.asmr

import android.app.Activity
import android.os.Looper
import android.view.View
import com.dorvitec.business.R
import com.dorvitec.business.func.global.GlobalManager
import com.dorvitec.business.func.material.exit.WKBaseExitProgressActivity
import com.dorvitec.business.func.material.resume.ResumeActivityLifecycleCallbacks
import com.dorvitec.business.func.material.resume.ResumeMaterial
import com.dorvitec.business.func.material.resume.WKBaseResumePreActivity
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.ArmadaTestHost.TestNative
import com.gardavio.android.armada.ArmadaTestHost.TestNetwork
import com.gardavio.android.armada.ArmadaTestHost.TestPopup
import com.gardavio.android.armada.sdk.LoaderTypeRegistry
import com.gardavio.android.armada.utility.TestArmadaConfig
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * The app's screens as the system starts them (the manifest's launcher and main activities), with
 * the account's spaces (account.json) filled by test networks of armada.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /** The app's splash with the enter material alone, which hands on when it answers or times out. */
    class EnterOnlySplash : LaunchActivity() {
        /**
         * With the enter-skip material turned off, the enter material is the only one the splash
         * waits for.
         */
        override fun isEnterSkipMaterialEnable() = false
    }

    companion object {
        /**
         * Space ids that fill targets. The screens request these spaces, so each test's group ties
         * to exactly one screen's material.
         */
        const val ENTER = 1000
        const val ENTER_SKIP = 1001
        const val EXIT = 1002
        const val RESUME = 1003
        const val POPUP = "screens_popup"
        const val NATIVE = "screens_native"
        const val SILENT = "screens_silent"

        /**
         * Every TestPopup the POPUP network creates is added here, so tests can count shows across
         * requests. setUp clears it.
         */
        private val popups = CopyOnWriteArrayList<TestPopup>()

        init {
            // SILENT returns null, so its requests never end and the splash has to rely on its
            // time-out.
            LoaderTypeRegistry.register(TestNetwork(POPUP, 2) { listOf(TestPopup().also { popups.add(it) }) })
            LoaderTypeRegistry.register(TestNetwork(NATIVE, 1) { listOf(TestNative("Title")) })
            LoaderTypeRegistry.register(TestNetwork(SILENT, 2) { null })
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    // the spaces load only what a test gives them here; other tests' groups come back after
    @Suppress("UNCHECKED_CAST")
    private val groups = TestArmadaConfig::class.java.getDeclaredField("groups")
        .apply { isAccessible = true }.get(TestArmadaConfig) as MutableMap<Int, Any>
    /**
     * Copied at construction, before setUp clears the map, so tearDown can put the earlier groups
     * back.
     */
    private val othersGroups = HashMap(groups)

    private fun fill(space: Int, type: String) =
        TestArmadaConfig.addGroup(space, arrayOf(type), doubleArrayOf(1.0), 3, true, false, false)

    @Before
    fun setUp() {
        groups.clear()
        TestArmadaConfig.skipConfigUpdating(true)
        popups.clear()
    }

    @After
    fun tearDown() {
        TestArmadaConfig.skipConfigUpdating(false)
        groups.clear()
        groups.putAll(othersGroups)
        RxJavaPlugins.reset()
    }

    /** The activity that the app started last, as the system would start it. */
    private fun <T : Activity> startedNext(type: Class<T>): ActivityController<T> {
        // Pops the next started intent, so each call consumes one start. An activity of the wrong
        // class fails the assert.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    /**
     * Advances the looper clock by the given seconds and runs every task due in that span; for
     * example, 4.9 becomes 4900 ms.
     */
    private fun idleFor(seconds: Double) =
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))

    @Test
    fun splashCountsDownToTheMainScreenWhichShowsTheEnterMaterial() {
        fill(ENTER, POPUP)
        val splash = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()

        // no enter-skip material: its count-down still hands on
        runMainLooperUntil { splash.isFinishing }
        startedNext(MainActivity::class.java)
        // single() also fails unless exactly one popup was created, meaning the enter space was
        // filled once.
        assertEquals(1, popups.single().shown)
    }

    @Test
    fun splashGoesOnAtItsTimeOutWhenNoEnterMaterialAnswers() {
        fill(ENTER, SILENT)
        val splash = Robolectric.buildActivity(EnterOnlySplash::class.java).setup().get()

        // With SILENT never answering, the splash is still open at 4.9 s and has finished by 5.1
        // s, so its time-out lies between the two.
        idleFor(4.9)
        assertFalse(splash.isFinishing)
        idleFor(0.2)
        assertTrue(splash.isFinishing)
        startedNext(MainActivity::class.java)
    }

    @Test
    fun enterSkipMaterialShowsOnTheSplashAndItsSkipGoesOnAtOnce() {
        fill(ENTER_SKIP, NATIVE)
        fill(ENTER, POPUP)
        // Recording starts before the splash is built, so the data points from its whole life are
        // captured.
        val calls = recordDataPoints()
        val controller = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val splash = controller.get()
        runMainLooperUntil { wwkk.material().enterSkip().isShownEnterMaterial() }
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.tv_aut_vanish_container)!!.visibility)
        assertFalse(splash.isFinishing)

        splash.findViewById<View>(R.id.btn_launch_skip)!!.performClick()
        assertTrue(splash.isFinishing)
        // Pressing skip makes at least one "record" call with a single argument.
        assertTrue(calls.any { it[0] == "record" && it.size == 2 })
        // its time on screen goes to the tracer (the record's keys are hidden: one key, the page on top)
        controller.pause()
        assertTrue(calls.contains(listOf("recordNoFireBase", "", mapOf("" to LaunchActivity::class.java.name))))
        // the enter-skip material stood for the enter material
        startedNext(MainActivity::class.java)
        // No TestPopup was shown, so the enter material did not follow the enter-skip one.
        assertEquals(0, popups.sumOf { it.shown })
    }

    // with AdMob, the network that the asset backup configs name: its interstitial shows in front of the app
    @Test
    fun backOnTheMainScreenShowsTheExitMaterialThenFinishes() {
        // The type "am" gets a placement of its own before its group is added.
        TestArmadaConfig.setDefaultPlacement("am", "unit-am")
        fill(EXIT, "am")
        awaitActivation()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // requested a while after the main screen shows
        idleFor(3.0)
        runMainLooperUntil { wwkk.material().exit().isCacheMaterial() }

        // With a cached exit material, back finishes the main screen and starts the exit progress
        // activity. That activity stays open until the material's dialog is dismissed.
        main.onBackPressed()
        assertTrue(main.isFinishing)
        val progress = startedNext(WKBaseExitProgressActivity::class.java).get()
        runMainLooperUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertFalse(progress.isFinishing)
        ShadowDialog.getLatestDialog().dismiss()
        runMainLooperUntil { progress.isFinishing }
    }

    @Test
    fun backWithoutAnExitMaterialFinishesAndRecordsThatOneShouldHaveShown() {
        awaitActivation()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Recording starts after the main screen is built, so only data points from the back press
        // are checked.
        val calls = recordDataPoints()

        main.onBackPressed()
        assertTrue(main.isFinishing)
        // No activity is started when no exit material is cached.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(calls.any { it[0] == "recordADFeaturePv" && it[1] == EXIT })
        assertTrue(calls.any { it[0] == "recordADShouldShow" && it[1] == EXIT })
    }

    // the global manager's exit material, shown once it has loaded, under the should-show record's event id
    @Test
    fun exitMaterialThatLoadsLaterIsShownUnderItsShouldShowEventId() {
        fill(EXIT, POPUP)
        awaitActivation()
        val calls = recordDataPoints()
        // globalManager is read by reflection. exitMaterialShow is called before the exit space is
        // requested, so the show waits for the later load.
        val global = wwkk::class.java.getDeclaredField("globalManager").apply { isAccessible = true }.get(null) as GlobalManager
        global.exitMaterialShow(wwkk.account().material!!.exit!!)
        wwkk.fluyt().requestMaterialBySourceName(EXIT)
        runMainLooperUntil { popups.firstOrNull()?.shown == 1 }

        val shouldShow = calls.single { it[0] == "recordADShouldShow" && it[1] == EXIT }
        // Element 2, the argument after the space, has to match in the should-show and shown
        // records; this ties the show to the earlier should-show event.
        assertEquals(shouldShow[2], calls.single { it[0] == "recordADShown" && it[1] == EXIT }[2])
    }

    @Test
    fun returningToTheMainScreenShowsThePrePageThenTheResumeMaterial() {
        val scheduler = TestScheduler()
        // Work on the computation scheduler runs on scheduler, so the pre-page count-down moves
        // only when advanceTimeBy is called.
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        fill(RESUME, POPUP)
        // ResumeMaterial follows the app from the process's first start; here each test is a new app
        val resume = ResumeMaterial.instance
        val field = ResumeMaterial::class.java.getDeclaredField("mLifecycleCallback").apply { isAccessible = true }
        // The callback held by ResumeMaterial.instance is unregistered and replaced by a fresh one
        // registered on this test's app, so the new app's lifecycle events reach it.
        app.unregisterActivityLifecycleCallbacks(field.get(resume) as ResumeActivityLifecycleCallbacks)
        field.set(resume, ResumeActivityLifecycleCallbacks().apply { setOnStatusChangeListneer(resume) })
        app.registerActivityLifecycleCallbacks(field.get(resume) as ResumeActivityLifecycleCallbacks)
        awaitActivation()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()

        // to the background: the resume material is requested
        main.pause().stop()
        runMainLooperUntil { resume.isCacheMaterial() }
        // Coming back to the foreground with a cached resume material starts the pre-page first.
        main.restart().resume()
        val prePage = startedNext(WKBaseResumePreActivity::class.java)
        main.pause().stop()

        // its count-down goes on from what remained after a pause
        scheduler.advanceTimeBy(1, TimeUnit.SECONDS)
        idleFor(0.0)
        // The 5 s that pass while paused are not counted. 1 s before the pause plus 1.9 s after
        // leaves the page open, and the last 0.1 s finishes it, a count-down of 3 s in all.
        prePage.pause()
        scheduler.advanceTimeBy(5, TimeUnit.SECONDS)
        prePage.resume()
        scheduler.advanceTimeBy(1900, TimeUnit.MILLISECONDS)
        idleFor(0.0)
        assertFalse(prePage.get().isFinishing)
        scheduler.advanceTimeBy(100, TimeUnit.MILLISECONDS)
        idleFor(0.0)
        assertTrue(prePage.get().isFinishing)

        prePage.pause()
        main.restart()
        idleFor(0.0)
        // The resume material shows once the main screen restarts after the pre-page has finished.
        assertEquals(1, popups.first().shown)
        // and the next one requested
        runMainLooperUntil { popups.size == 2 }
    }
}

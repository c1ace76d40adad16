/*
 * Drives each built-in loader type through ArmadaManager end to end under Robolectric. A test
 * gives a space one group naming the type, creates the space's source, requests it and waits for
 * the callback, then fetches the material and exercises it. Popups are checked through the dialog
 * or activity they open, banners through the container they fill, natives through their click
 * listeners and the CallbackRegistry, and incentives through their reward listener. setUp plugs
 * armada in with no server address and stops config updating; tearDown turns updating back on.
 */
package com.gardavio.android.armada.impl

import android.app.Application
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.ads.AudienceNetworkActivity
import com.google.android.gms.ads.AdView
import com.gardavio.android.armada.ArmadaTestHost
import com.gardavio.android.armada.ArmadaTestHost.Callback
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.sdk.ArmadaInfo
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.CallbackRegistry
import com.gardavio.android.armada.utility.TestArmadaConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The ad networks' loaders as the host reaches them: a space of the test config names a loader type,
 * the network's SDK (a stand-in) fills it, and the material shows and reports its events.
 */
@RunWith(RobolectricTestRunner::class)
class ArmadaNetworksTest {

    /** Counts the clicks and closes of a material. */
    private class Events(material: IMaterial) {
        /**
         * The listeners set in init bump these counters, so they count only events that arrive
         * after this object is built.
         */
        var clicks = 0
        var closes = 0

        init {
            material.setOnMaterialClickListener { clicks++ }
            material.setOnMaterialCloseListener { closes++ }
        }
    }

    /**
     * Each test uses its own space numbers, so a group added by one test never names a space that
     * another test requests.
     */
    private val manager = ArmadaManager.getInstance()
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = ArmadaTestHost.plugIn(null)
        // With config updating skipped, the spaces follow only the groups each test adds. tearDown
        // has to undo this so that later test classes see normal updating.
        TestArmadaConfig.skipConfigUpdating(true)
    }

    @After
    fun tearDown() {
        TestArmadaConfig.skipConfigUpdating(false)
    }

    /** Runs the main looper, its clock included, until the condition holds. */
    private fun await(what: String, condition: () -> Boolean) =
        ArmadaTestHost.await(what) {
            // Each pass advances the looper clock by 100 ms, so delayed posts fire too. The 10 s
            // wall-clock budget therefore covers much more looper time than ArmadaTestHost.await
            // gives alone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            condition()
        }

    /** Gives the space one group of the loader type, with a placement of its own, and requests it. */
    private fun request(space: Int, type: String, create: () -> Unit): Callback {
        // Each type gets the placement "unit-$type", for example "unit-cms_nv". The native test
        // later reads this back as the material's title.
        TestArmadaConfig.setDefaultPlacement(type, "unit-$type")
        // One group holding a single type at weight 1.0, so every request of the space goes to
        // that type.
        TestArmadaConfig.addGroup(space, arrayOf(type), doubleArrayOf(1.0), 3, true, false, false)
        create()
        val callback = Callback()
        manager.requestMaterial(space, callback)
        // Returns once the request has ended either way, and callers assert on finished or failed
        // themselves. A request that never ends fails the test at the timeout.
        await("the request of $type") { callback.finished + callback.failed > 0 }
        return callback
    }

    private fun latestDialogContent(): View {
        // Expects a dialog to have been shown. The first child of its content frame is the
        // material's view, which the popup test clicks.
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        return dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    }

    @Test
    fun popupsOfAdmobAppLovinCmsAndMoPubShowAsTheirDialogAndReportClickAndClose() {
        // Each pair is a space and the loader type it is given. Spaces 6101 to 6104 are not used
        // by any other test in this class.
        for ((space, type) in listOf(6101 to "am", 6102 to "alv", 6103 to "cms", 6104 to "mp")) {
            assertEquals(type, 1, request(space, type) { manager.createPopupSource(space) }.finished)
            val popup = manager.fetchPopupMaterial(space)!!
            val events = Events(popup)

            // The dialog can appear after a posted task, so the test waits for it to show instead
            // of checking at once.
            popup.showAsPopup()
            await("the dialog of $type") { ShadowDialog.getLatestDialog()?.isShowing == true }
            latestDialogContent().performClick()
            // The click is made before the dismiss, and the dismiss is what leads to the close
            // event that the next line waits for.
            ShadowDialog.getLatestDialog().dismiss()
            await("the close of $type") { events.closes > 0 }

            assertEquals(type, 1, events.clicks)
            assertEquals(type, 1, events.closes)
        }
    }

    @Test
    fun facebookPopupShowsInTheAudienceNetworkActivity() {
        // This popup starts an activity instead of a dialog. The test takes the next started
        // intent and builds that activity itself.
        request(6105, "fb") { manager.createPopupSource(6105) }
        val popup = manager.fetchPopupMaterial(6105)!!
        val events = Events(popup)

        popup.showAsPopup()
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(AudienceNetworkActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(AudienceNetworkActivity::class.java, intent).setup()
        screen.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
        // The close event is awaited only after the activity has been finished and taken through
        // pause, stop and destroy.
        screen.get().finish()
        screen.pause().stop().destroy()
        await("the close") { events.closes > 0 }

        assertEquals(1, events.clicks)
    }

    @Test
    fun bannersOfEachNetworkFillAStripSpaceAndGoIntoTheirContainer() {
        // Each loader type with the material type its strip must report. Spaces count up from 6201
        // by index, so "cms_vd" at index 2 uses space 6203.
        val types = listOf(
            "am_bn" to MaterialType.TYPE_ADMOB_STRIP, "cms_bn" to MaterialType.TYPE_CMS_BANNER,
            "cms_vd" to MaterialType.TYPE_CMS_VIDEO, "fb_bn" to MaterialType.TYPE_FACEBOOK_STRIP,
            "mp_bn" to MaterialType.TYPE_MOPUB_STRIP
        )
        for ((i, entry) in types.withIndex()) {
            val (type, materialType) = entry
            val space = 6201 + i
            assertEquals(type, 1, request(space, type) { manager.createStripSource(space) }.finished)
            val strip = manager.fetchStripMaterial(space)!!
            assertEquals(type, materialType, strip.materialType)

            val container = FrameLayout(app)
            // addStrip has to put exactly one view into the empty container.
            strip.addStrip(container)
            assertEquals(type, 1, container.childCount)
        }
    }

    @Test
    fun nativesOfCmsAndFacebookFillAnEmbeddedSpaceAndReportClicksOfTheirView() {
        for ((space, type) in listOf(6301 to "cms_nv", 6302 to "fb_nv")) {
            assertEquals(type, 1, request(space, type) { manager.createEmbeddedSource(space, 1) }.finished)
            val native = manager.fetchEmbeddedMaterial(space)!!.single()
            assertEquals(type, "unit-$type", native.title)

            val events = Events(native)
            // a one-shot listener of the registry removes itself; the one after it still hears the click
            val heard = ArrayList<String>()
            val once = object : CallbackRegistry.ArmadaLoadListener {
                override fun onLoad(material: BaseMaterial, info: ArmadaInfo) {
                    heard.add("once")
                    // Removing itself from inside onLoad must not stop delivery to the listener
                    // added after it, so heard ends as once then every.
                    CallbackRegistry.removeLoadListener(this)
                }
            }
            val every = object : CallbackRegistry.ArmadaLoadListener {
                override fun onLoad(material: BaseMaterial, info: ArmadaInfo) {
                    heard.add("every")
                }
            }
            CallbackRegistry.addLoadListener(once)
            CallbackRegistry.addLoadListener(every)
            val view = View(app)
            // A click on the registered view has to reach both the material's click listener and
            // the registry's load listeners, as the asserts below require.
            native.registerClickView(app, view)
            view.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // every is removed by hand so that it does not outlive this pass of the loop and hear
            // the next type's click.
            CallbackRegistry.removeLoadListener(every)
            assertEquals(type, 1, events.clicks)
            assertEquals(type, listOf("once", "every"), heard)
        }
    }

    @Test
    fun bannerInAnEmbeddedSpaceDrawsItsStripInTheMaterialMediaView() {
        request(6304, "am_bn") { manager.createEmbeddedSource(6304, 1) }
        // sArmada is set by ArmadaInitializer during plugIn in setUp, so it is not null here.
        val media = ArmadaInitializer.sArmada!!.createMaterialMediaView()!!

        media.setEmbeddedMaterial(manager.fetchEmbeddedMaterial(6304)!!.single())
        // A banner in an embedded space is drawn by placing its strip view, an AdView, first in
        // the media view's group.
        assertTrue((media.view as ViewGroup).getChildAt(0) is AdView)
    }

    @Test
    fun cmsNotificationFillsANotificationSpace() {
        request(6303, "cms_notification") { manager.createNotificationSource(6303) }

        val notification = manager.fetchNotificationMaterial(6303)
        assertEquals(MaterialType.TYPE_CMS_NOTIFICATION, notification!!.materialType)
    }

    @Test
    fun rewardsOfAdmobAndAppLovinReachTheIncentiveListener() {
        for ((space, type) in listOf(6401 to "adm", 6402 to "alv_rw")) {
            request(space, type) { manager.createIncentiveSource(space) }
            val incentive = manager.fetchIncentiveMaterial(space)!!
            var rewards = 0
            incentive.setIncentiveMaterialListener(object : IIncentiveMaterialListener {
                override fun onRewarded(amount: Float, type: String) {
                    rewards++
                }

                override fun onDismissed() {
                }
            })

            // show returns true once the material starts showing; the reward arrives later, on the
            // looper.
            assertTrue(type, incentive.show(app))
            await("the reward of $type") { rewards > 0 }
            // The dialog is dismissed before the next type is tried, so the previous ad is no
            // longer on screen when the next request is made.
            ShadowDialog.getLatestDialog().dismiss()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    // AdMob's rewarded ad is one for the app: while it is on screen its loader refuses to load
    @Test
    fun admobRewardedRequestFailsWhileTheSharedAdIsOnScreen() {
        // The first ad stays on screen, so the second "adm" request is made and ends while that
        // dialog is showing. The dialog is dismissed only afterwards.
        request(6403, "adm") { manager.createIncentiveSource(6403) }
        assertTrue(manager.fetchIncentiveMaterial(6403)!!.show(app))

        val callback = request(6404, "adm") { manager.createIncentiveSource(6404) }
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, callback.failed)
        assertEquals(MtrErCd.NF, manager.getMaterialErrorCode(6404))
    }

    @Test
    fun embeddedPopupShowsInTheCarrierActivityAndClosesWithItsCloseView() {
        // The internal popup space is filled by the native type "cms_nv". Showing it starts
        // ArmadaCarrierActivity, which holds the native view in R.id.ad.
        manager.setInternalSpace(6501, true)
        request(6501, "cms_nv") { manager.createPopupSource(6501) }
        val popup = manager.fetchPopupMaterial(6501)!!
        val events = Events(popup)

        popup.showAsPopup()
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity
        val carrier = Robolectric.buildActivity(ArmadaCarrierActivity::class.java, intent).setup()
        val ad = carrier.get().findViewById<ViewGroup>(R.id.ad)!!
        assertNotNull(ad.getChildAt(0))
        // The close view finishes the carrier activity. The close event is checked only after the
        // activity is destroyed and the looper has idled.
        carrier.get().findViewById<View>(R.id.close)!!.performClick()
        carrier.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(carrier.get().isFinishing)
        assertEquals(1, events.closes)
    }
}

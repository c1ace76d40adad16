/*
 * Exercises FluytManager's ad-space calls (popup, embedded, strip and incentive) against test
 * networks registered once in the companion object. Each network adds every material it fills to
 * filled, so a test can reach the material after the fetch. A test calls a wwkk.fluyt() method
 * with a Fetch callback, pumps the main looper until the fetch succeeds or fails, then inspects
 * the views, listeners or recorded data points. Later tests cover the load checks before and after
 * activation, and the function-config fetch from a MockWebServer.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.ArmadaTestHost.Callback
import com.gardavio.android.armada.ArmadaTestHost.TestNative
import com.gardavio.android.armada.ArmadaTestHost.TestNetwork
import com.gardavio.android.armada.ArmadaTestHost.TestPopup
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.api.IMaterialViewStyle
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.core.ResourceMaterialViewStyle
import com.gardavio.android.armada.impl.IncentiveMaterialImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.impl.StripMaterialImpl
import com.gardavio.android.armada.sdk.LoaderTypeRegistry
import com.gardavio.android.armada.utility.TestArmadaConfig
import com.torrevio.slice.cut.asmr.awaitActivation
import com.torrevio.slice.cut.asmr.recordDataPoints
import com.torrevio.slice.cut.asmr.runMainLooperUntil
import com.torrevio.slice.cut.asmr.useServer
import android.net.ConnectivityManager
import com.android.fluyt.sdk.Fluyt
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowPausedAsyncTask
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * The ad spaces of the account (account.json) through wwkk.fluyt(): the start created their
 * sources; test networks of armada fill them.
 */
@RunWith(RobolectricTestRunner::class)
class FluytManagerTest {

    /**
     * A strip material whose ad view is the View it was given. addStrip puts that view into the
     * container and reports success, which the strip test confirms with assertSame.
     */
    private class TestStrip(private val view: View) : StripMaterialImpl() {
        override fun getMaterialType() = MaterialType.TYPE_ADMOB_STRIP
        override fun getAdView() = view
        override fun addStrip(container: ViewGroup): Boolean {
            container.addView(view)
            return true
        }

        /**
         * No-ops, because a plain View has nothing to pause or resume.
         */
        override fun pause() {}
        override fun resume() {}
    }

    /**
     * A rewarded material whose show rewards 2 coins and dismisses right away, so no user action
     * is needed. A listener therefore sees the reward and then the dismissal, in that order.
     */
    private class TestReward : IncentiveMaterialImpl() {
        override fun getMaterialType() = MaterialType.TYPE_ADMOB_REWARDED
        override fun show(context: Context): Boolean {
            onRewarded(2f, "coins")
            onDismiss()
            return true
        }
    }

    /** A layout of the app's for an embedded material, without a place for AdChoices. */
    private class Layout(context: Context, private val withBanner: Boolean = true) : ICustomMaterialView {
        /**
         * The root holds banner, title, description and cta in that order, and the material fills
         * them through the getters below.
         */
        val root = LinearLayout(context)
        val banner = FrameLayout(context)
        val title = TextView(context)
        val description = TextView(context)
        val cta = TextView(context)

        init {
            listOf(banner, title, description, cta).forEach(root::addView)
        }

        override fun getRootView() = root
        /**
         * With withBanner false this returns null, which the second half of the compat test uses
         * for a layout without a media region.
         */
        override fun getBannerView(): View? = banner.takeIf { withBanner }
        override fun getAdChoiceView(): View? = null
        override fun getTitleView() = title
        override fun getIconView(): View? = null
        override fun getDescriptionView() = description
        override fun getCtaView() = cta
    }

    /** Hears a fetch of any form: the material, or its failure. */
    private class Fetch : FluytManager.OnPopupMaterialFetchCallback, FluytManager.OnEmbeddedMaterialFetchCallback,
        FluytManager.OnStripMaterialFetchCallback, FluytManager.OnIncentiveMaterialFetchCallback {
        /**
         * material keeps whichever form succeeded. done turns true once either callback has run,
         * and the tests poll it with runMainLooperUntil.
         */
        var material: Any? = null
        var failed = false
        val done get() = material != null || failed

        override fun onSuccess(material: IPopupMaterial) {
            this.material = material
        }

        override fun onSuccess(material: IEmbeddedMaterial) {
            this.material = material
        }

        override fun onSuccess(material: IStripMaterial) {
            this.material = material
        }

        override fun onSuccess(material: IIncentiveMaterial) {
            this.material = material
        }

        override fun onFailed() {
            failed = true
        }
    }

    /**
     * Records each callback by name, in order, so a test can assert exactly which ones fired, or
     * that none has fired yet.
     */
    private class CanLoad : FluytManager.OnCheckCanLoadCallBack {
        val calls = ArrayList<String>()
        override fun OnSuccess() {
            calls.add("success")
        }

        override fun OnTokenFail() {
            calls.add("token fail")
        }

        override fun OnError() {
            calls.add("error")
        }
    }

    companion object {
        /**
         * The ad-space ids. FUNCTION is given no group below and serves only the function-config
         * test.
         */
        const val FUNCTION = 1000
        const val EMBEDDED = 1001
        const val POPUP = 1002
        const val INCENTIVE = 1010
        const val STRIP = 1011

        /**
         * Every material the test networks filled, in order. It is cleared before each test, so
         * single() finds the one that test requested.
         */
        val filled = CopyOnWriteArrayList<MaterialImpl>()

        /**
         * Adds the material to filled and hands it to the network as a one-item list.
         */
        private fun <T : MaterialImpl> fill(material: T): List<T> = listOf(material.also { filled.add(it) })

        /**
         * Runs once, when the class is loaded, so the registrations and groups hold for every test
         * here. app is a lambda so that the strip's View is built with the application of the test
         * that fills it, not one fixed at load time.
         */
        init {
            val app = { RuntimeEnvironment.getApplication() }
            mapOf(
                POPUP to TestNetwork("fluyt_popup", 2) { fill(TestPopup()) },
                EMBEDDED to TestNetwork("fluyt_native", 1) { fill(TestNative("Title", description = "Description")) },
                STRIP to TestNetwork("fluyt_strip", 3) { fill(TestStrip(View(app()))) },
                INCENTIVE to TestNetwork("fluyt_reward", 4) { fill(TestReward()) }
            ).forEach { (space, network) ->
                LoaderTypeRegistry.register(network)
                // One group per space, listing only that space's network, at weight 1.0.
                TestArmadaConfig.addGroup(space, arrayOf(network.typeName), doubleArrayOf(1.0), 3, true, false, false)
            }
        }
    }

    @Before
    fun setUp() {
        // Switched on for each test and off again in tearDown, so the setting does not outlive the
        // test.
        TestArmadaConfig.skipConfigUpdating(true)
        filled.clear()
    }

    @After
    fun tearDown() {
        TestArmadaConfig.skipConfigUpdating(false)
    }

    @Test
    fun popupIsRequestedShownAndItsClickAndCloseReachTheApp() {
        val fetch = Fetch()
        var clicks = 0
        var closes = 0
        // The click and close lambdas only count their calls.
        wwkk.fluyt().showMaterialByPopup(POPUP, { clicks++ }, { closes++ }, fetch)
        runMainLooperUntil { fetch.done }
        val popup = filled.single() as TestPopup
        // The fetch completing does not mean the popup was shown, so the looper is pumped again
        // until TestPopup counts one show.
        runMainLooperUntil { popup.shown == 1 }

        popup.onClick()
        popup.onClose()
        // Pumped until the app's click and close lambdas have each run once.
        runMainLooperUntil { clicks == 1 && closes == 1 }
    }

    @Test
    fun embeddedMaterialIsRenderedInWKBaseMaterialViewCompat() {
        val context = RuntimeEnvironment.getApplication()
        val compat = WKBaseMaterialViewCompat(context)
        // Padding set before the fetch, so the test can check afterwards that rendering kept it.
        compat.setPadding(4, 8, 4, 8)
        FrameLayout(context).addView(compat)
        val layout = Layout(context)
        val fetch = Fetch()
        wwkk.fluyt().showEmbeddedUseWKBase(EMBEDDED, compat, layout, fetch)
        runMainLooperUntil { fetch.done }

        assertNotNull(fetch.material)
        assertEquals("Title", layout.title.text.toString())
        assertEquals("Description", layout.description.text.toString())
        // "Open" comes from TestNative's defaults, since only the title and description were
        // passed in.
        assertEquals("Open", layout.cta.text.toString())
        assertSame(layout.root, compat.getChildAt(0))
        // the media went into the banner, the default AdChoices image into the view
        assertEquals(1, layout.banner.childCount)
        assertEquals(1, (0 until compat.childCount).count { compat.getChildAt(it) is ImageView })
        // its padding stays as the app's layout gave it
        assertEquals(listOf(4, 8, 4, 8), listOf(compat.paddingLeft, compat.paddingTop, compat.paddingRight, compat.paddingBottom))

        // a layout without a banner region shows the material all the same
        val plain = Layout(context, withBanner = false)
        // Reuses the material already fetched, with no new request. The new layout's root replaces
        // the old one as child 0.
        compat.registerCustomMaterialView(plain, fetch.material as IEmbeddedMaterial)
        assertEquals("Title", plain.title.text.toString())
        assertSame(plain.root, compat.getChildAt(0))
    }

    @Test
    fun embeddedMaterialIsRenderedInWKBaseFluytViewByTemplate() {
        val context = RuntimeEnvironment.getApplication()
        val view = WKBaseFluytView(context)
        FrameLayout(context).addView(view)
        // a style set before the material view exists gives it its icon and title bar backgrounds
        val iconBackground = ColorDrawable(1)
        val titleBackground = ColorDrawable(2)
        // Kotlin delegation: every other style value comes from ResourceMaterialViewStyle, and
        // only the two backgrounds are overridden.
        view.setMaterialViewStyle(object : IMaterialViewStyle by ResourceMaterialViewStyle(context) {
            override fun getIconBackground() = iconBackground
            override fun getTitleBackground() = titleBackground
        })
        val fetch = Fetch()
        wwkk.fluyt().showEmbeddedUseTemplate(EMBEDDED, view, object : ITemplate {
            override fun templateName() = "Ad"
        }, fetch)
        runMainLooperUntil { fetch.done }

        assertNotNull(fetch.material)
        // Collects every TextView's text depth-first. "Ad" is the template name, which must appear
        // alongside the material's texts.
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        assertTrue(texts(view).containsAll(listOf("Title", "Description", "Open", "Ad")))
        // Collects the background of every view in the tree, including null for views that have
        // none.
        fun backgrounds(v: View): List<Drawable?> =
            listOf(v.background) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { backgrounds(g.getChildAt(it)) } } ?: emptyList())
        assertTrue(backgrounds(view).containsAll(listOf(iconBackground, titleBackground)))
    }

    @Test
    fun stripIsAddedToItsContainer() {
        val container = FrameLayout(RuntimeEnvironment.getApplication())
        val fetch = Fetch()
        wwkk.fluyt().showStrip(STRIP, container, fetch)
        runMainLooperUntil { fetch.done }

        assertNotNull(fetch.material)
        // The strip's own view must be the container's first child.
        assertSame((filled.single() as TestStrip).adView, container.getChildAt(0))
    }

    @Test
    fun incentiveMaterialRewardsTheApp() {
        val rewards = ArrayList<String>()
        val fetch = Fetch()
        val listener = object : IIncentiveMaterialListener {
            override fun onRewarded(amount: Float, type: String) {
                rewards.add("$amount $type")
            }

            override fun onDismissed() {
                rewards.add("dismissed")
            }
        }
        wwkk.fluyt().showIncentive(INCENTIVE, listener, fetch)
        // Both entries are added inside TestReward.show, so reaching two entries means the
        // material was fetched and shown.
        runMainLooperUntil { rewards.size == 2 }

        assertNotNull(fetch.material)
        // Kotlin formats the float 2f as "2.0".
        assertEquals(listOf("2.0 coins", "dismissed"), rewards)
    }

    private fun requestUntilCached(space: Int) {
        val callback = Callback()
        wwkk.fluyt().requestMaterialBySourceName(space, callback)
        // Pumped until the Callback's finished counter rises above zero after the request.
        runMainLooperUntil { callback.finished > 0 }
    }

    @Test
    fun filledRequestSendsItsCacheUsageRecordWithTheCachedCounts() {
        val calls = recordDataPoints()
        requestUntilCached(EMBEDDED)

        // Each entry is a recorded call: [0] is the method name and [2] its map. cache_embedded 1
        // is the single embedded material filled by the request.
        assertTrue(calls.any { it[0] == "record" && (it[2] as Map<*, *>)["cache_embedded"] == 1 })
    }

    // the click recorder goes on a cached material as on a requested one
    @Test
    fun clickOnACachedIncentiveMaterialIsRecorded() {
        val calls = recordDataPoints()
        requestUntilCached(INCENTIVE)

        // Called with no listener or callback, so it uses the material that requestUntilCached
        // filled. filled.single() shows that no second material was filled.
        wwkk.fluyt().showIncentive(INCENTIVE)
        (filled.single() as TestReward).onClick()
        // The click record names the incentive space as its second element.
        runMainLooperUntil { calls.any { it[0] == "recordADClick" && it[1] == INCENTIVE } }
    }

    @Test
    fun checkCanLoadRefusesBeforeTheTokenAndAllowsAfterIt() {
        // the activation that the start began is still under way
        val before = CanLoad()
        wwkk.fluyt().checkCanLoad(before)
        // The callback was answered before the call returned, since calls is checked without
        // pumping the looper.
        assertEquals(listOf("token fail"), before.calls)
        assertFalse(wwkk.fluyt().checkCanLoad())
        // The boolean and reason forms agree with the callback's answer.
        assertEquals(FluytManager.CHECK_SHOW_STATUS_NO_TOKEN, wwkk.fluyt().checkCanLoadWithReason())

        awaitActivation()
        val after = CanLoad()
        wwkk.fluyt().checkCanLoad(after)
        assertEquals(listOf("success"), after.calls)
        assertTrue(wwkk.fluyt().checkCanLoad())
        assertEquals(FluytManager.CHECK_SHOW_STATUS_SUCCESS, wwkk.fluyt().checkCanLoadWithReason())
    }

    @Test
    fun checkCanLoadWaitsForTheInitialisationAndTheReasonNamesWhatIsMissing() {
        // as if the business layer's initialisation had not begun: the check starts it and waits
        wwkk.Ext.setCurWKBaseInitStatus(wwkk.WKBaseInitStatus.NONE)
        val waiting = CanLoad()
        wwkk.fluyt().checkCanLoad(waiting)
        assertEquals(emptyList<String>(), waiting.calls)
        awaitActivation()
        assertEquals(listOf("success"), waiting.calls)

        wwkk.Ext.setCurWKBaseInitStatus(wwkk.WKBaseInitStatus.NONE)
        assertEquals(FluytManager.CHECK_SHOW_STATUS_WKBASE_INITIALIZING, wwkk.fluyt().checkCanLoadWithReason())
        wwkk.Ext.setCurWKBaseInitStatus(wwkk.WKBaseInitStatus.COMPLETE)
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With init marked complete, clearing the active network makes the reason
        // NETWORK_UNAVAILABLE and the plain check false.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(FluytManager.CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE, wwkk.fluyt().checkCanLoadWithReason())
        assertFalse(wwkk.fluyt().checkCanLoad())
    }

    // With the hidden keys empty, each item's one key is the space that FunctionUpdateTask writes
    // into it: the item is open all day, every day, with the space's number of seconds between shows.
    @Test
    fun functionConfigOfASpaceIsFetchedParsedAndItsIntervalKept() {
        val server = MockWebServer()
        // One response queued: the single config the update will read.
        server.enqueue(MockResponse().setBody("""{"":[{}]}"""))
        server.start()
        val updates = PausedExecutorService()
        // The paused executor holds the AsyncTask update until runAll, so the first
        // isFunctionalShowable call sees no config yet.
        ShadowPausedAsyncTask.overrideExecutor(updates)
        try {
            // The trailing slash is dropped so that the base joins with request paths, which begin
            // with /fun_conf as asserted below.
            useServer(server.url("/").toString().removeSuffix("/"))
            Fluyt.addFunctionConfigAdSpace(FUNCTION)
            // no config yet: the default decides, and an update is started
            assertFalse(Fluyt.isFunctionalShowable(FUNCTION))
            // it asks the server before the token (armada's token header has a hidden, so empty,
            // name, which no request can carry)
            updates.runAll()
            // Running the task on the executor posts its result to the main looper, so the looper
            // is idled before the config is used.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(server.takeRequest(5, TimeUnit.SECONDS)!!.path!!.startsWith("/fun_conf"))
            assertTrue(Fluyt.isFunctionalShowable(FUNCTION))

            // After a show, the item's interval makes the space not showable again straight away.
            Fluyt.onMaterialShow(FUNCTION)
            assertFalse(Fluyt.isFunctionalShowable(FUNCTION))
        } finally {
            // Stops the executor, unregisters FUNCTION so other tests do not see it, and shuts the
            // server, even when an assertion failed.
            updates.shutdownNow()
            Fluyt.removeFunctionConfigAdSpace(FUNCTION)
            server.shutdown()
        }
    }
}

/*
 * Drives the popup part of the in-app browser's JavaScript bridge end to end. The companion
 * registers a test ad network and a space config once for the class. The test opens a page so the
 * browser's setup callback installs WKBaseJsMaterial on a WebView. It then calls the bridge's
 * create, request, check and show methods in that order. The popup's click and close are traced to
 * JavaScript evaluated on the WebView and to recordAD data points.
 */
package com.dorvitec.business.webview

import android.app.Activity
import android.webkit.WebView
import com.dorvitec.business.wwkk
import com.dorvitec.webcomponent.ExtendsWebComponent
import com.gardavio.android.armada.ArmadaTestHost.TestNetwork
import com.gardavio.android.armada.ArmadaTestHost.TestPopup
import com.gardavio.android.armada.sdk.LoaderTypeRegistry
import com.gardavio.android.armada.utility.TestArmadaConfig
import com.torrevio.slice.cut.asmr.recordDataPoints
import com.torrevio.slice.cut.asmr.runMainLooperUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** A page in the in-app browser asks for a popup, shows it and hears its click and close. */
@RunWith(RobolectricTestRunner::class)
class WKBaseJsMaterialTest {

    companion object {
        const val SPACE = 4210
        val popups = CopyOnWriteArrayList<TestPopup>()

        init {
            // The loader makes a fresh TestPopup per load and keeps it in popups, so the test can
            // reach the one shown.
            val network = TestNetwork("js_popup", 2) { listOf(TestPopup().also { popups.add(it) }) }
            LoaderTypeRegistry.register(network)
            // The space is set up with this single network at weight 1.0.
            TestArmadaConfig.addGroup(SPACE, arrayOf(network.typeName), doubleArrayOf(1.0), 3, true, false, false)
        }
    }

    /**
     * Turns config updates back on for later tests.
     */
    @After
    fun tearDown() = TestArmadaConfig.skipConfigUpdating(false)

    // The page's callbacks are hidden: each is the bare space number.
    @Test
    fun popupIsRequestedCheckedAndShownAndCallsThePageBack() {
        // Stops config updates, so the space's test config is not replaced while the test runs.
        TestArmadaConfig.skipConfigUpdating(true)
        val app = RuntimeEnvironment.getApplication()
        wwkk.webview().open("https://example.org/")
        val webView = WebView(app)
        // onOpened is the browser's callback with its activity and WebView, and it adds the bridge
        // read below.
        ExtendsWebComponent.getInst().webviewSetting.callback
            .onOpened(Robolectric.buildActivity(Activity::class.java).get(), webView)
        val js = shadowOf(webView).getJavascriptInterface("") as WKBaseJsMaterial
        val records = recordDataPoints()

        // A source must exist before a request, and hasCache stays false until the load completes.
        js.createPopupSource(SPACE)
        assertFalse(js.hasCache(SPACE))
        js.requestMaterial(SPACE)
        runMainLooperUntil { js.hasCache(SPACE) }
        js.showPopup(SPACE)
        // shown counts show calls on the popup; exactly one is expected.
        runMainLooperUntil { popups.lastOrNull()?.shown == 1 }

        popups.last().onClick()
        runMainLooperUntil { shadowOf(webView).lastEvaluatedJavascript == "$SPACE" }
        popups.last().onClose()
        // A function, so each wait re-filters the records as new ones arrive.
        val display = { records.filter { it[0].toString().startsWith("recordAD") } }
        runMainLooperUntil { display().size == 3 }
        assertEquals(listOf("recordADShown", "recordADClick", "recordADClose"), display().map { it[0] })
        // one event id for the shown, click and close of the display
        assertEquals(1, display().map { it[2] }.distinct().size)
    }
}

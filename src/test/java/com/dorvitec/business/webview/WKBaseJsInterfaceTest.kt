/*
 * Calls the JavaScript bridge methods directly on the object that wwkk.webview() registers on a
 * WebView, reached through Robolectric's shadow. The tests cover app info, a key store, data-point
 * records, and launching another app by package. recordDataPoints captures each record call as its
 * method name followed by the event and the values map.
 */
package com.dorvitec.business.webview

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.webkit.WebView
import com.dorvitec.business.wwkk
import com.torrevio.slice.cut.asmr.recordDataPoints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WKBaseJsInterfaceTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var js: WKBaseJsInterface
    private lateinit var records: List<List<Any?>>

    /**
     * The page's bridge as wwkk.webview() adds it. Its name is hidden, so empty: the in-app browser's
     * setup then adds WKBaseJsMaterial under the same name, in its place (WKBaseJsMaterialTest).
     */
    @Before
    fun openAPage() {
        val webView = WebView(app)
        wwkk.webview().addWKBaseJsInterface(webView)
        // Robolectric's shadow returns the object registered under that name.
        js = shadowOf(webView).getJavascriptInterface("") as WKBaseJsInterface
        records = recordDataPoints()
    }

    @Test
    fun appInfoKeysAndRecords() {
        // The name and version come from the test build.
        assertEquals("Steel Slicing", js.getAppName())
        assertEquals(app.packageName, js.getPackageName())
        assertEquals(1, js.getAppVersion())

        // An unset key reads as an empty string, not null.
        assertEquals("", js.getKey("level"))
        js.setKey("level", "7")
        assertEquals("7", js.getKey("level"))

        // A JSON extra string is parsed into the values map, keeping number types, so n stays the
        // integer 2.
        js.record("page_open", """{"from":"menu","n":2}""")
        // The three-argument form records a single key and value.
        js.record("page_close", "from", "back")
        assertEquals(listOf("record", "page_open", mapOf("from" to "menu", "n" to 2)), records[0])
        assertEquals(listOf("record", "page_close", mapOf("from" to "back")), records[1])
    }

    @Test
    fun recordKeepsExtrasThatAreNoJsonWhole() {
        // under the hidden (empty) key
        js.record("page_open", "menu")
        assertEquals(listOf("record", "page_open", mapOf("" to "menu")), records.single())
    }

    @Test
    fun launchAppStartsOnlyAnAppThatIsThere() {
        // The package is not installed, so the call returns false and starts nothing.
        assertFalse(js.launchApp("org.example.absent"))
        assertNull(shadowOf(app).nextStartedActivity)

        val game = ComponentName("org.example.game", "org.example.game.Main")
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(game)
        // A launcher filter lets the package's launch intent resolve to this activity.
        pm.addIntentFilterForActivity(game, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
        assertTrue(js.launchApp(game.packageName))
        assertEquals(game, shadowOf(app).nextStartedActivity.component)
    }
}

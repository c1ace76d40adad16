/*
 * Tests where wwkk.webview().open sends a URL. With no custom-tab browser installed, it starts
 * DefaultWebviewActivity with the URL as an extra and stores the URL on the component's setting.
 * With such a browser installed, it starts CustomTabsGateActivity, which opens the tab in that
 * browser and finishes. The last test checks that building the in-app browser activity throws from
 * a static initialiser whose cause is a NumberFormatException.
 */
package com.dorvitec.business.webview

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.core.content.ContextCompat
import com.dorvitec.business.R
import com.dorvitec.business.wwkk
import com.dorvitec.webcomponent.ExtendsWebComponent
import com.dorvitec.webcomponent.customtabhelper.CustomTabsGateActivity
import com.dorvitec.webcomponent.defaultwebview.DefaultWebviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * It has an escaped space and two query parameters, so the extra is compared only after
     * Uri.decode.
     */
    private val url = "https://example.org/page?q=a%20b&x=1"

    @Test
    fun openWithoutACustomTabBrowserStartsTheInAppBrowserWithTheUrl() {
        wwkk.webview().open(url)

        val started = shadowOf(app).nextStartedActivity
        assertEquals(DefaultWebviewActivity::class.java.name, started.component!!.className)
        // The extra holds the URL encoded, and decoding it gives the original URL back.
        assertEquals(url, Uri.decode(started.getStringExtra(DefaultWebviewActivity.EXTRA_STRING_URL)))
        // The activity is started from the Application, so FLAG_ACTIVITY_NEW_TASK must be set.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // the browser reads the page's setting from the component
        assertEquals(url, (ExtendsWebComponent.getInst().webviewSetting as WebViewSettingImpl).url)
    }

    @Test
    fun openWithACustomTabBrowserGoesThroughTheGateWithTheUrl() {
        // Declares a VIEW activity for http and https plus a custom-tabs service in the same
        // package, which makes that package a custom-tab browser.
        val pm = shadowOf(app.packageManager)
        val browser = ComponentName("org.example.browser", "org.example.browser.Browse")
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
        })
        val tabs = ComponentName(browser.packageName, "org.example.browser.Tabs")
        pm.addServiceIfNotPresent(tabs)
        pm.addIntentFilterForService(tabs, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))

        // from the Application, the gate activity gets the URL and the tab's look
        wwkk.webview().open(url)
        val gate = shadowOf(app).nextStartedActivity
        assertEquals(CustomTabsGateActivity::class.java.name, gate.component!!.className)
        assertEquals(Uri.parse(url), gate.data)
        val primary = ContextCompat.getColor(app, R.color.colorPrimary)
        // The toolbar colour is the app's colorPrimary, and it is passed on to the tab as well.
        assertEquals(primary, gate.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))

        // and opens the custom tab in that browser from an activity
        val activity = Robolectric.buildActivity(CustomTabsGateActivity::class.java, gate).create().get()
        val tab = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        // The tab is pinned to the browser package declared above.
        assertEquals(browser.packageName, tab.`package`)
        assertEquals(Uri.parse(url), tab.data)
        assertEquals(primary, tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theInAppBrowserStopsAtItsBackAndReloadButtonsWithTheHiddenStringsEmpty() {
        wwkk.webview().open(url)
        val started = shadowOf(app).nextStartedActivity

        // their AspectJ join points need the hidden method modifiers (read as hex)
        val error = assertThrows(ExceptionInInitializerError::class.java) {
            Robolectric.buildActivity(DefaultWebviewActivity::class.java, started).create()
        }
        // The cause shows that the initialiser failed while parsing a number.
        assertTrue(error.cause is NumberFormatException)
    }
}

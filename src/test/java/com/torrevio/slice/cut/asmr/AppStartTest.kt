/*
 * Checks that the manifest's Application starts the business layer with its own config and
 * account. The activation stays under way until the test drives the looper, and the resulting
 * token is delivered exactly once.
 */
package com.torrevio.slice.cut.asmr

import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartsThroughTheManifestApplicationAndGetsItsToken() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is UBaseApplication)

        // initWKBaseApp ran with the app's config and its account
        assertSame(app, wwkk.app())
        assertTrue(wwkk.ibc() is UBaseApplication.BConfigImpl)
        assertEquals(app.packageName, wwkk.account().pkg)

        // the activation the start began is still under way; a callback waits for it
        var initOK = 0
        // Registered while the status is INITIALIZING, the callback is held and fires exactly
        // once, when the activation completes.
        wwkk.Ext.initWKBaseWidgets(object : wwkk.OnWKBaseInitOKCallBack {
            override fun onInitOK() {
                initOK++
            }
        })
        assertEquals(wwkk.WKBaseInitStatus.INITIALIZING, wwkk.initStatus())
        assertEquals(0, initOK)

        awaitActivation()
        assertEquals(1, initOK)

        val token = wwkk.getToken()
        assertFalse(token.isNullOrEmpty())
        assertEquals(token, TokenProvider.getToken(app))
        // The app logs each delivered token under its class name, so a single entry means
        // onTokenAvailable ran once, with the same token.
        val delivered = ShadowLog.getLogsForTag(UBaseApplication::class.java.simpleName).map { it.msg }
        assertEquals(listOf("onTokenAvailable: $token"), delivered)
    }
}

/*
 * Sends an install-referrer broadcast to the app and checks how AppLinkManager handles it. It must
 * parse the referrer, derive a target URI and launch that URI in a new task exactly once, until
 * resetHandleState clears the handled flag.
 */
package com.dorvitec.business.func.applink

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.dorvitec.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLinkManagerTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun installReferrer(referrer: String) {
        // sendBroadcast only queues delivery. Idling the main looper delivers it to the receivers
        // before the helper returns.
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theInstallReferrersDeepLinkStartsOnce() {
        val appLink = wwkk.Ext.appLinkManager!!
        // With no referrer received yet, there is no target and the call reports false.
        assertFalse(appLink.handleDeferredDeepLink(app))

        // the pair and key/value separators and the target key are hidden (empty): each
        // character is a pair under the empty key, so the last one is the target
        installReferrer("utm_source=ads&url=https%3A%2F%2Fexample.org%2Flevel%2F3")
        assertEquals(hashMapOf("" to "3"), appLink.getInstallReferrerData())
        assertEquals(Uri.parse("3"), appLink.getTargetUri())

        assertTrue(appLink.handleDeferredDeepLink(app))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Uri.parse("3"), started.data)
        // The start goes through the application context, which is not an activity, so Android
        // requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        assertFalse(appLink.handleDeferredDeepLink(app))
        // nextStartedActivity is null because the second call started nothing.
        assertNull(shadowOf(app).nextStartedActivity)

        appLink.resetHandleState()
        // After the reset, the same referrer launches again.
        assertTrue(appLink.handleDeferredDeepLink(app))
    }
}

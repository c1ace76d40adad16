/*
 * Feeds RemoteMessages to the messaging service that the manifest registers for the Firebase
 * messaging action. A push assist installed before each test records every notification intent it
 * is asked to modify and every data map reported as shown in the foreground. The tests check three
 * things: the intent aims at the launcher activity with the message data as extras, messages
 * lacking a notification or marked not to show are suppressed, and FPushUtil.handleIntent opens a
 * URL extra.
 */
package com.dorvitec.business.func.firebase.push

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import com.dorvitec.business.wwkk
import com.torrevio.slice.cut.asmr.LaunchActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FPushUtilTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new test instance gets fresh lists, so each test sees only its own calls.
     */
    private val launched = ArrayList<Intent>()
    private val shown = ArrayList<Map<String, String>>()

    /** The app's push assist. */
    @Before
    fun assist() {
        wwkk.fpush().firebasePushAssist = object : FirebasePushManager.FirebasePushAssist {
            // Records the intent and returns it unchanged, so the notification launches exactly as
            // the app built it.
            override fun modifyNotificationIntent(intent: Intent) = intent.also { launched.add(it) }
            override fun recordNotificationShowOnForeground(data: Map<String, String>) {
                shown.add(data)
            }
        }
    }

    /** As Firebase hands a message to the app's messaging service that the manifest names. */
    @Suppress("UNCHECKED_CAST")
    private fun receive(message: RemoteMessage) {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        // resolveService finds the app's service through its intent filter, so the test needs no
        // service class name. The !! fails if the manifest declares no such service.
        val name = app.packageManager.resolveService(intent, 0)!!.serviceInfo.name
        // setupService creates the service and runs onCreate before the message is handed over.
        Robolectric.setupService(Class.forName(name) as Class<FirebaseMessagingService>).onMessageReceived(message)
    }

    @Test
    fun aMessageIsMadeANotificationThatLaunchesTheAppWithItsData() {
        receive(RemoteMessage(mapOf("level" to "3"), RemoteMessage.Notification("New level", "Level 3 is open")))

        assertEquals(1, launched.size)
        // the manifest's launcher activity
        assertEquals(ComponentName(app, LaunchActivity::class.java), launched[0].component)
        // The message data reaches the launch intent as string extras.
        assertEquals("3", launched[0].getStringExtra("level"))
        assertEquals(listOf(mapOf("level" to "3")), shown)
        // the notification service's name is hidden (empty): no manager, nothing posted
        val manager = app.getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }

    @Test
    fun aMessageWithoutTitleAndBodyOrMarkedNotToShowIsNotShown() {
        receive(RemoteMessage(mapOf("level" to "3"), null))
        // the "not show alive" key is hidden (empty): data under the empty key intercepts
        receive(RemoteMessage(mapOf("" to "1"), RemoteMessage.Notification("New level", "Level 3 is open")))
        // Of the two messages, only one gets as far as the notification intent, and neither is
        // reported as shown.
        assertEquals(1, launched.size)
        assertTrue(shown.isEmpty())
    }

    @Test
    fun aPushIntentOpensItsUrl() {
        val url = "https://play.google.com/store/apps/details?id=com.example.game"
        // every extra key is hidden (empty): the value under it is the store URL, read first
        assertTrue(FPushUtil.handleIntent(app, Intent().putExtra("", url)))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse(url), started.data)

        // handleIntent returns false both for an intent without the URL extra and for null.
        assertFalse(FPushUtil.handleIntent(app, Intent().putExtra("level", "3")))
        assertFalse(FPushUtil.handleIntent(app, null))
    }
}

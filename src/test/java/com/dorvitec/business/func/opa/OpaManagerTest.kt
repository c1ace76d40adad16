/*
 * Tests the push manager behind wwkk.opa() end to end against a MockWebServer whose dispatcher
 * logs every path. The A/B diversion answer switches the pull on, and setting a user id then binds
 * and pulls one message, which must become a notification. Clearing that notification must be
 * recorded with its meta. recordDataPoints captures every data-point call as its method name
 * followed by its arguments, and the assertions filter that list. A second test wraps the manager
 * by delegation to see an activity hand over its launch intent. A third calls
 * processNotificationClick directly to check what it opens and when it returns null.
 */
package com.dorvitec.business.func.opa

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.dorvitec.business.utils.JsonTools
import com.dorvitec.business.wwkk
import com.nip.s.PushMeta
import com.torrevio.slice.cut.asmr.MainActivity
import com.torrevio.slice.cut.asmr.awaitActivation
import com.torrevio.slice.cut.asmr.initWKBaseAppWithServer
import com.torrevio.slice.cut.asmr.recordDataPoints
import com.torrevio.slice.cut.asmr.runMainLooperUntil
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class OpaManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Written on the server's dispatcher thread and read on the test thread, hence a concurrent
     * list.
     */
    private val paths = CopyOnWriteArrayList<String>()
    /**
     * Assigned in startServer after the app is set up; each entry is a method name followed by its
     * arguments.
     */
    private lateinit var records: List<List<Any?>>

    /**
     * The single pulled message: its meta supplies the pushId and batchId checked later in the
     * cleaned record, and its data supplies the title, the text and a store action whose URL the
     * click test expects to be opened.
     */
    private val message = """{"meta":{"pushId":"p1","batchId":"b1","dataType":"RECOMMEND_ANDROID_PUSH_SCHEMA_V1",
        |"pushChannel":"opa","pushSource":"server","custom":"c"},
        |"data":{"title":"Daily prize","content":"Your prize is waiting","action":{"actionType":"store","actionUrl":"market://details?id=x"}}}""".trimMargin()

    /** The server: the A/B test turns the push pull on; the pull gives one message. */
    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Every path is logged before it is answered, so a test can later check that a
                // request such as the bind was made.
                paths.add(request.path)
                return MockResponse().setBody(when (request.path) {
                    "/abtest/diversion" -> """{"":{"experiment":"push","params":{"opa_pull":"true"}}}"""
                    "/opa/pull" -> """{"messages":[$message]}"""
                    else -> "{}"
                })
            }
        }
        server.start()
        // Points the app's requests at this server before data points start being recorded.
        initWKBaseAppWithServer(server)
        records = recordDataPoints()
    }

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun aPulledMessageIsShownAndItsDismissalRecordedAsCleaned() {
        awaitActivation()
        // The pull depends on the A/B parameter, so the test waits until the diversion answer has
        // been applied before it sets the user id.
        runMainLooperUntil { wwkk.abtest().getParamBoolValue("opa_pull", false) }
        // a user id binds the push token again and pulls
        wwkk.opa().setUserId("user-1")
        val manager = app.getSystemService(NotificationManager::class.java)
        // Binding, pulling and posting happen asynchronously, so the main looper runs until a
        // notification appears.
        runMainLooperUntil { shadowOf(manager).allNotifications.isNotEmpty() }
        assertTrue(paths.contains("/opa/bind"))

        // single also proves that exactly one notification was posted for the one pulled message.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Daily prize", shadowOf(notification).contentTitle)
        assertEquals("Your prize is waiting", shadowOf(notification).contentText)
        // The arguments after the method name are the type, the event and, for clicks, the meta
        // map read below.
        assertTrue(records.any { it[0] == "recordByType" && it[1] == "opa" && it[2] == "push_show" })

        // the user clears it: the record receiver records it as cleaned, with its meta
        notification.deleteIntent.send()
        // The delete intent is delivered as a broadcast; idling the main looper lets the receiver
        // run before the records are read.
        shadowOf(Looper.getMainLooper()).idle()
        val cleaned = records.filter { it[0] == "recordByType" && it[2] == "push_click" }
            .map { it[3] as Map<*, *> }.single()
        assertEquals("clean", cleaned["status"])
        assertEquals("p1", cleaned["pushId"])
        assertEquals("b1", cleaned["batchId"])
        // and as the app's own data point, whose keys are all hidden (empty): the last, the source, stays
        assertEquals(mapOf("" to "server"), records.last { it[0] == "record" }[2])
    }

    @Test
    fun aBaseActivityHandsItsIntentToTheOpaManager() {
        val opa = wwkk.opa()
        val handed = ArrayList<Intent>()
        // Delegation keeps the real manager for every call except processFCMMixData, which first
        // notes the intent it was given.
        wwkk.Ext.setOpa(object : OpaManager by opa {
            override fun processFCMMixData(intent: Intent) {
                handed.add(intent)
                opa.processFCMMixData(intent)
            }
        })
        // The extra only marks this intent, so the one handed over can be recognised as it.
        val intent = Intent(app, MainActivity::class.java).putExtra("", "")

        // setup runs the activity through create, start and resume, so the hand-over must have
        // happened by the time it returns.
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        assertEquals("", handed.single().getStringExtra(""))
    }

    @Test
    fun aClickOpensTheMessagesActionAndSaysWhatItOpened() {
        // A pushId is all the meta a click needs here.
        val meta = JsonTools.fromJson("""{"pushId":"p1"}""", PushMeta::class.java)!!
        val data = JSONObject(message).getJSONObject("data").toString()
        // A click whose data has an action starts that action and returns a result whose content
        // is the action type.
        assertEquals("store", wwkk.opa().processNotificationClick(meta, data)!!.content)
        assertEquals(Uri.parse("market://details?id=x"), shadowOf(app).nextStartedActivity.data)

        // Data without an action, or data that is not JSON, yields null.
        assertNull(wwkk.opa().processNotificationClick(meta, """{"title":"no action"}"""))
        assertNull(wwkk.opa().processNotificationClick(meta, "no json"))
        // nextStartedActivity takes the activity off the queue, so null here means neither of the
        // two failed clicks started anything.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}

/*
 * Tests the data-point manager behind wwkk.dp() against a MockWebServer. The server's dispatcher
 * queues every request path with its JSON body and answers with the status chosen by answer. Tests
 * read the requests in order through next, which runs the main looper until the wanted path
 * arrives and drops other paths before it. uploadedRecord builds on next to find one event among
 * the upload batches. hold keeps the active report unanswered so a test can check the state in
 * between. The tests cover an upload's common fields and third-party calls, the active report's
 * throttle, the RDAU report's saved time, and reactivation after a 401.
 */
package com.dorvitec.business.func.record.dp

import android.os.Looper
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk
import com.torrevio.slice.cut.asmr.awaitActivation
import com.torrevio.slice.cut.asmr.initWKBaseAppWithServer
import com.torrevio.slice.cut.asmr.quitAntiCheat
import com.torrevio.slice.cut.asmr.runMainLooperUntil
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DPManagerTest {

    private val server = MockWebServer()
    /**
     * Filled on the server's thread and drained on the test thread; the queue keeps requests in
     * arrival order.
     */
    private val requests = LinkedBlockingQueue<Pair<String, JSONObject>>()
    private val prefs get() = SharePreUtils.getInstance()

    /** The server's status for a request; the active reports wait for [hold] where one is set. */
    @Volatile
    private var answer: (path: String, body: JSONObject) -> Int = { _, _ -> 200 }
    /**
     * Volatile because it is set on the test thread and read on the server's dispatcher thread.
     */
    @Volatile
    private var hold: CountDownLatch? = null

    /**
     * The app starts again with its server at [server], before its activation has answered. The
     * report times' (empty) key is the anti-cheat check's too: its processor is stopped.
     */
    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // (a request cut off by the server's shutdown has no body)
                val body = JSONObject(request.body.readUtf8().ifEmpty { "{}" })
                requests.add(request.path to body)
                // Only the active report waits, for at most 5 s; with no latch set it is answered
                // at once.
                if (request.path == "/active/report") hold?.await(5, TimeUnit.SECONDS)
                return MockResponse().setResponseCode(answer(request.path, body))
            }
        }
        server.start()
        initWKBaseAppWithServer(server)
        quitAntiCheat()
    }

    @After
    fun stopServer() = server.shutdown()

    /** The next request to [path], while the main looper runs. */
    private fun next(path: String): JSONObject {
        var found: JSONObject? = null
        runMainLooperUntil {
            // Requests for other paths are dropped. break leaves the loop when the queue is empty,
            // and the false result keeps the looper running.
            while (found == null) found = requests.poll()?.takeIf { it.first == path }?.second ?: break
            found != null
        }
        return found!!
    }

    /**
     * Keeps taking uploads until one batch holds the event and returns that upload with the
     * matching record; if no such upload arrives, it relies on next to give up.
     */
    private fun uploadedRecord(event: String): Pair<JSONObject, JSONObject> {
        while (true) {
            val upload = next("/dp/upload")
            val records = upload.getJSONArray("records")
            for (i in 0 until records.length()) {
                val record = records.getJSONObject(i)
                if (record.getString("event") == event) return upload to record
            }
        }
    }

    @Test
    fun aRecordGetsTheCommonFieldsAndGoesToTheServerFirebaseAndAppsFlyer() {
        awaitActivation()
        wwkk.dp().record("level_done", mapOf("score" to 3))
        wwkk.dp().recordForAppsflyer("level_done", mapOf("score" to 3))
        // send pushes the recorded events out as a single upload to the server.
        wwkk.dp().send()

        val (upload, record) = uploadedRecord("level_done")
        // The upload carries the activation token.
        assertEquals(wwkk.getToken(), upload.getString("token"))
        assertEquals("usage", record.getString("type"))
        val values = record.getJSONObject("values")
        assertEquals(3, values.getInt("score"))
        // the common fields' keys are hidden, so empty: the last of them, a random UUID, stays
        assertTrue(values.getString("").matches(Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")))

        // Firebase's and AppsFlyer's stand-ins log what they are handed
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("level_done ") && "score=3" in it.msg })
        assertTrue(ShadowLog.getLogsForTag("AppsFlyerLib").any { it.msg == "level_done {score=3}" })
    }

    @Test
    fun theActiveReportIsSentOncePerThrottleWindowAfterActivation() {
        // the start asked for the report before there was a token: it goes when one is delivered
        hold = CountDownLatch(1)
        awaitActivation()
        assertEquals(wwkk.getToken(), next("/active/report").getString("token"))
        // Taken before the release, so the saved time must reach at least this value once the
        // answer has been handled.
        val answeredAfter = System.currentTimeMillis()
        hold!!.countDown()
        runMainLooperUntil { prefs.getLong(DPManagerImpl.KEY_LAST_ACTIVE_TIME, 0) >= answeredAfter }

        wwkk.dp().openActiveRecord()
        // Moving the saved time back by the threshold makes the window look elapsed, whereas the
        // first openActiveRecord above fell inside the window.
        prefs.putLong(DPManagerImpl.KEY_LAST_ACTIVE_TIME, answeredAfter - DPManagerImpl.ACTIVE_THRESHOLD)
        wwkk.dp().openActiveRecord()
        // one report after the window; the reports go in order, so none came within it
        assertEquals(wwkk.getToken(), next("/active/report").getString("token"))
        assertTrue(requests.none { it.first == "/active/report" })
    }

    @Test
    fun theRdauReportKeepsItsTimeOnSuccessOnly() {
        // The status depends on the body's token, so the start-up report and the RDAU report get
        // different answers.
        answer = { _, body -> if (body.optString("token") == "rdau") 200 else 500 }
        awaitActivation()
        // its time key is hidden, so empty: it shares its setting with the activation's time
        prefs.putLong(DPManagerImpl.KEY_LAST_RDAU_ACTIVE_TIME, 0)

        wwkk.dp().openRdauActiveRecord("rdau")
        // after the start's own report (refused here), the RDAU report for the token given
        assertEquals(wwkk.getToken(), next("/active/report").getString("token"))
        assertEquals("rdau", next("/active/report").getString("token"))
        // The saved time is read only after the request has ended.
        runMainLooperUntil { !DPManagerImpl.isRdauActiveRequesting }
        assertTrue(prefs.getLong(DPManagerImpl.KEY_LAST_RDAU_ACTIVE_TIME, 0) > 0)

        // With a fresh saved time, a second call starts no request, so the flag is still false
        // straight after it.
        wwkk.dp().openRdauActiveRecord("rdau")
        assertFalse(DPManagerImpl.isRdauActiveRequesting)
    }

    @Test
    fun aRefusedTokenReactivates() {
        // Only uploads are refused with 401; activation and reports succeed.
        answer = { path, _ -> if (path == "/dp/upload") 401 else 200 }
        awaitActivation()
        val activator = Activator.getInstance(wwkk.app())
        // an activation counts as under way until 3 s after its answer
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // Waits until the start-up activation has fully ended, so a later isActivating can come
        // only from the refused upload.
        runMainLooperUntil { !activator.isActivating }

        wwkk.dp().record("level_done", mapOf("score" to 3))
        wwkk.dp().send()
        assertNotNull(uploadedRecord("level_done"))
        // The 401 on the upload starts a new activation.
        runMainLooperUntil { activator.isActivating }
    }
}

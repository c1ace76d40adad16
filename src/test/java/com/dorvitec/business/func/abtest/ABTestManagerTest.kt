/*
 * Runs the A/B-test client against a MockWebServer whose dispatcher answers /abtest/diversion and
 * queues each request body in asked, so tests can check what the client sent and when. The first
 * test shows parameters falling back to defaults until a triggered diversion is answered. The
 * second shows that a client started with an existing token asks at once. Every request must carry
 * a JSON body, because the dispatcher parses it before it looks at the path.
 */
package com.dorvitec.business.func.abtest

import com.dorvitec.business.wwkk
import com.torrevio.slice.cut.asmr.awaitActivation
import com.torrevio.slice.cut.asmr.initWKBaseAppWithServer
import com.torrevio.slice.cut.asmr.runMainLooperUntil
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ABTestManagerTest {

    private val server = MockWebServer()
    /**
     * A blocking queue lets the test thread wait, with a timeout, for bodies that the server's
     * thread adds.
     */
    private val asked = LinkedBlockingQueue<JSONObject>()

    /**
     * Shuts the server down after each test, so its port and threads do not carry into the next
     * test.
     */
    @After
    fun stopServer() = server.shutdown()

    /** The A/B server: the device is in experiment "b" of the diversion "level", nothing else. */
    private fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = JSONObject(request.body.readUtf8())
                if (request.path != "/abtest/diversion") return MockResponse().setBody("{}")
                asked.add(body)
                val answer = JSONObject()
                // The diversions array is matched as text: any request naming "level" gets
                // experiment b, and any other request gets an empty object.
                if (body.getJSONArray("diversions").toString().contains("\"level\"")) {
                    answer.put("level", JSONObject("""{"experiment":"b","params":{"speed":"fast","hints":"true"}}"""))
                }
                return MockResponse().setBody(answer.toString())
            }
        }
        server.start()
    }

    @Test
    fun aDiversionTriggeredAfterActivationGivesTheExperimentAndItsParameters() {
        startServer()
        initWKBaseAppWithServer(server)
        val abtest = wwkk.abtest()
        // Before any answer has arrived, getParamStringValue returns the default it was given.
        assertEquals("slow", abtest.getParamStringValue("speed", "slow"))

        // the token reaches the client when the activation delivers it: it asks about the
        // diversions triggered at init (the account's and the hidden, empty, one)
        awaitActivation()
        // poll waits up to 5 s and returns null on timeout, so the !! then fails the test.
        val first = asked.poll(5, TimeUnit.SECONDS)!!
        assertEquals(wwkk.getToken(), first.getString("token"))
        assertEquals(wwkk.account().pkg, first.getString("pkg"))

        abtest.triggerDiversion("level")
        // The answer comes back on another thread, so the main looper is pumped until the client
        // records membership of "level".
        runMainLooperUntil { abtest.belongsToExperiment("level") }
        // "fast" and "true" come from experiment b's params in the dispatcher's answer. "missing"
        // is absent there, so its default false comes back.
        assertEquals("fast", abtest.getParamStringValue("speed", "slow"))
        assertTrue(abtest.getParamBoolValue("hints", false))
        assertFalse(abtest.getParamBoolValue("missing", false))
        assertEquals("b", abtest.experimentMark)
    }

    @Test
    fun aStartWithATokenAsksAtOnceWithoutWaitingForAnActivation() {
        // Activation runs before init here, so a token already exists when the client starts.
        awaitActivation()
        startServer()
        initWKBaseAppWithServer(server)
        assertEquals(wwkk.getToken(), asked.poll(5, TimeUnit.SECONDS)!!.getString("token"))
    }
}

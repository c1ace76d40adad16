/*
 * Runs the function config against a MockWebServer. ArmadaManager fetches and stores a space's
 * config and answers isFunctionEnabled from it, and a broadcast starts the fetch for spaces that
 * have none. FunctionConfigUpdater is also driven directly over in-memory settings. Before each
 * refresh, the test sets the stored failure count and last request time by hand, then reads the
 * server's request count to see whether the back-off let a fetch out.
 */
package com.gardavio.android.armada

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.config.FunctionConfigUpdater
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

/**
 * A space's function config: fetched from the server, kept, and fetched again after failures only
 * as the back-off allows, or when a broadcast asks for the configs that have none yet.
 */
@RunWith(RobolectricTestRunner::class)
class ArmadaFunctionConfigTest {

    /**
     * Started in setUp and shut down in tearDown.
     */
    private val server = MockWebServer()
    private val manager = ArmadaManager.getInstance()

    @Before
    fun setUp() {
        server.start()
        // Sends armada's requests to the mock server.
        ArmadaTestHost.plugIn("http://127.0.0.1:" + server.port)
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    // The response's keys are hidden, so all of them are the empty key: the function array under it
    // is kept, and the extra field (the same array, not an object) leaves the parse error 8002.
    @Test
    fun functionConfigIsFetchedAndKept() {
        server.enqueue(MockResponse().setBody("{\"\":[{\"id\":1}]}"))

        // The parsed config is returned, so the server has answered by the time the asserts run.
        val config = manager.updateFunctionConfig(4301)

        val request = server.takeRequest(5, TimeUnit.SECONDS)
        assertTrue(request!!.path, request.path.startsWith("/fun_conf"))
        assertEquals("[{\"id\":1}]", config.functionConfig)
        assertEquals(8002, config.configErrorCode)
        // The fetched config is also stored, and the manager reads it back for the same space.
        assertEquals("[{\"id\":1}]", manager.getCurrentFunctionConfig(4301).functionConfig)
        // With a one-entry array the space reports enabled when given false. With the empty array
        // below it reports disabled when given true. So the stored array decides, not the second
        // argument.
        assertTrue(manager.isFunctionEnabled(4301, false))

        server.enqueue(MockResponse().setBody("{\"\":[]}"))
        assertEquals("[]", manager.updateFunctionConfig(4304).functionConfig)
        assertFalse(manager.isFunctionEnabled(4304, true))
    }

    @Test
    fun broadcastRefreshesTheConfigsThatHaveNoneYet() {
        // Nothing has been fetched yet for 4302, so the broadcast's refresh includes it.
        assertNull(manager.getCurrentFunctionConfig(4302).functionConfig)
        server.enqueue(MockResponse().setBody("{\"\":[{\"id\":2}]}"))

        // The broadcasts' actions are hidden: the refresh listens for the empty action.
        context().sendBroadcast(Intent(""))
        // Moves the main looper ten seconds ahead, so the receiver and any delayed refresh have
        // run before the server is checked.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS)

        val request = server.takeRequest(5, TimeUnit.SECONDS)
        assertNotNull("the first refresh is refused", request)
        assertTrue(request!!.path, request.path.startsWith("/fun_conf"))
    }

    @Test
    fun failedRequestsBackOffUntilTheConfigArrives() {
        // The settings are kept in memory, so the updater's failure count and last request time
        // can be set directly.
        val settings = memorySettings()
        val updater = FunctionConfigUpdater(settings)
        // Stores a last request time the given number of minutes ago, which is what the back-off
        // compares against.
        fun lastRequestAgo(minutes: Long) =
            settings.setFunctionConfigLastRequestTime(4303, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutes))

        server.enqueue(MockResponse().setResponseCode(500))
        // A 500 comes back as configErrorCode and is counted as one failed request.
        assertEquals(500, updater.refreshFunctionConfig(4303).configErrorCode)
        assertEquals(1, settings.getFunctionConfigRequestTimes(4303))

        // Right after the failure, and again 4 minutes later, nothing is sent: the server still
        // has one request.
        updater.refreshFunctionConfig(4303)
        lastRequestAgo(4)
        updater.refreshFunctionConfig(4303)
        assertEquals("five minutes after the first failure", 1, server.requestCount)
        server.enqueue(MockResponse().setResponseCode(500))
        // At 6 minutes the wait is over, so a second request goes out and fails again.
        lastRequestAgo(6)
        updater.refreshFunctionConfig(4303)
        assertEquals(2, server.requestCount)

        // The wait grows with the failure count: with 4 failures stored, 19 minutes after the last
        // request is still too soon.
        settings.setFunctionConfigRequestTimes(4303, 4)
        lastRequestAgo(19)
        updater.refreshFunctionConfig(4303)
        assertEquals("twenty minutes after the fourth", 2, server.requestCount)

        // With 7 failures stored, 59 minutes is still too soon.
        settings.setFunctionConfigRequestTimes(4303, 7)
        lastRequestAgo(59)
        updater.refreshFunctionConfig(4303)
        assertEquals("an hour after the seventh", 2, server.requestCount)

        val connectivityManager = context().getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(connectivityManager)
        val network = connectivityManager.activeNetworkInfo
        // With no active network nothing is sent, even 61 minutes after the seventh failure. The
        // saved network info is put back afterwards.
        connectivity.setActiveNetworkInfo(null)
        lastRequestAgo(61)
        updater.refreshFunctionConfig(4303)
        assertEquals("no network", 2, server.requestCount)
        connectivity.setActiveNetworkInfo(network)

        server.enqueue(MockResponse().setBody("{\"\":[{\"id\":3}]}"))
        // With the network back and the wait over, the fetch succeeds and resets the failure count
        // to 0.
        assertEquals("[{\"id\":3}]", updater.refreshFunctionConfig(4303).functionConfig)
        assertEquals(0, settings.getFunctionConfigRequestTimes(4303))

        // A fresh success is not fetched again: the count stays at 3.
        updater.refreshFunctionConfig(4303)
        assertEquals("within the config's time to live", 3, server.requestCount)
    }

    /**
     * The host context that armada kept when it was plugged in.
     */
    private fun context(): Context = ArmadaManager.sHostContext!!

    /** Settings kept in memory: each setter's value, read back by its getter with the same arguments. */
    private fun memorySettings(): IMaterialSettings {
        // Each key is the method name minus its three-letter prefix plus the arguments before the
        // value. For example, setFunctionConfigRequestTimes(4303, 4) stores 4 under
        // "FunctionConfigRequestTimes[4303]", which getFunctionConfigRequestTimes(4303) reads
        // back.
        val values = HashMap<String, Any?>()
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMaterialSettings::class.java)) { _, method, a ->
            val args = a?.toList() ?: emptyList()
            if (method.name.startsWith("set")) {
                values[method.name.drop(3) + args.dropLast(1)] = args.last()
                null
            } else {
                // Unset values return 0, 0L or false for primitive return types, because a proxy
                // that returns null for a primitive throws; other types get null.
                values[method.name.drop(3) + args] ?: when (method.returnType) {
                    Int::class.javaPrimitiveType -> 0
                    Long::class.javaPrimitiveType -> 0L
                    Boolean::class.javaPrimitiveType -> false
                    else -> null
                }
            }
        } as IMaterialSettings
    }
}

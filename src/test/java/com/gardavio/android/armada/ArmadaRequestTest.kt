/*
 * Drives ArmadaManager.requestMaterial end to end, with one space per test. The config either
 * comes from a MockWebServer or, when config updating is skipped, from groups added through
 * TestArmadaConfig. A space needs a popup or embedded source created first. The request reports to
 * the Callback as finished or failed, and the manager's error code and config error code say why.
 * tearDown turns config updating back on, so a test that skipped it does not leave the next one
 * skipping.
 */
package com.gardavio.android.armada

import android.net.Uri
import android.os.SystemClock
import com.gardavio.android.armada.ArmadaTestHost.Callback
import com.gardavio.android.armada.ArmadaTestHost.TestNative
import com.gardavio.android.armada.ArmadaTestHost.TestNetwork
import com.gardavio.android.armada.ArmadaTestHost.await
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.CacheStateRecorder
import com.gardavio.android.armada.sdk.LoaderTypeRegistry
import com.gardavio.android.armada.utility.TestArmadaConfig
import com.gardavio.android.resource.ui.core.CoreHelper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/**
 * A space's request as the host makes it: the source asks the server for its config, or loads the
 * test groups, and the request ends at the host's callback.
 */
@RunWith(RobolectricTestRunner::class)
class ArmadaRequestTest {

    private val server = MockWebServer()
    private val manager = ArmadaManager.getInstance()

    @Before
    fun setUp() {
        server.start()
        ArmadaTestHost.plugIn("http://127.0.0.1:" + server.port)
    }

    @After
    fun tearDown() {
        TestArmadaConfig.skipConfigUpdating(false)
        server.shutdown()
    }

    /**
     * Starts the request, waits until the callback has seen an end of either kind, and returns it
     * so the counts can be read.
     */
    private fun request(space: Int): Callback {
        val callback = Callback()
        manager.requestMaterial(space, callback)
        await("the request of space $space") { callback.finished + callback.failed > 0 }
        return callback
    }

    // The stored config is read back through SettingsContentProvider, whose URI is built from hidden
    // strings: with them empty the fetched config cannot be kept, and the space ends as unconfigured.
    @Test
    fun spaceFetchesItsConfigFromTheServerThenEndsUnconfigured() {
        // The config fetch is answered with an empty info_list.
        server.enqueue(MockResponse().setBody("{\"info_list\":[]}"))
        manager.createPopupSource(4101)

        val callback = request(4101)

        val fetch = server.takeRequest(5, TimeUnit.SECONDS)
        assertNotNull(fetch)
        val path = fetch!!.path
        assertTrue(path, path.startsWith("/gg_conf"))
        // the parameters go as one encoded JSON parameter; their names are hidden, only the ids stay
        val params = CoreHelper[Uri.decode(path.removePrefix("/gg_conf"))]
        assertTrue(params, JSONObject(params!!).has("android_id"))
        assertEquals(1, callback.failed)
        assertEquals(MtrErCd.CFG, manager.getMaterialErrorCode(4101))
        assertEquals(8001, manager.getMaterialConfigErrorCode(4101))
    }

    @Test
    fun failedFetchEndsWithTheServersStatus() {
        // The fetch gets a 503, and the status itself becomes the config error code.
        server.enqueue(MockResponse().setResponseCode(503))
        manager.createPopupSource(4102)

        val callback = request(4102)

        assertEquals(1, callback.failed)
        assertEquals(MtrErCd.CFG, manager.getMaterialErrorCode(4102))
        assertEquals(503, manager.getMaterialConfigErrorCode(4102))
    }

    @Test
    fun configThatIsNoJsonEndsWithTheJsonError() {
        server.enqueue(MockResponse().setBody("not json"))
        manager.createPopupSource(4103)

        request(4103)

        // A body that does not parse gives 8002 rather than an HTTP status.
        assertEquals(8002, manager.getMaterialConfigErrorCode(4103))
    }

    @Test
    fun spaceWithoutSourceFailsAtOnce() {
        // No source was created for 4104, so the request fails without asking the server.
        val callback = request(4104)

        assertEquals(1, callback.failed)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun spaceWhoseLoadersAreNotInTheBuildEndsForbidden() {
        TestArmadaConfig.skipConfigUpdating(true)
        // The group names a network with no registered loader. With config updating skipped, the
        // request ends FBD, caches nothing and asks the server for nothing.
        TestArmadaConfig.addGroup(4105, arrayOf("absent_network"), doubleArrayOf(0.0), 3, true, false, false)
        manager.createPopupSource(4105)

        val callback = request(4105)

        assertEquals(1, callback.failed)
        assertEquals(MtrErCd.FBD, manager.getMaterialErrorCode(4105))
        assertFalse(manager.hasCache(4105))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun registeredNetworkFillsTheSpaceAndDuplicatesAreDropped() {
        // Answers two materials with the same title, of which the space keeps one.
        val network = TestNetwork("test_native") { listOf(TestNative("Same"), TestNative("Same")) }
        // Registering makes test_native a loader type that a group can name.
        LoaderTypeRegistry.register(network)
        TestArmadaConfig.skipConfigUpdating(true)
        TestArmadaConfig.addGroup(4106, arrayOf("test_native"), doubleArrayOf(1.0), 3, true, false, false)
        // An embedded source that asks for 2 materials.
        manager.createEmbeddedSource(4106, 2)

        val callback = request(4106)

        assertEquals(1, callback.finished)
        assertTrue(manager.hasCache(4106))
        val materials = manager.fetchEmbeddedMaterial(4106)!!
        // Only one "Same" is handed out: the duplicate was dropped.
        assertEquals(listOf("Same"), materials.map { it.title })
        // the request's duration, not the time since boot
        assertTrue(CacheStateRecorder.getLastRequestDuration(4106) in 0 until SystemClock.elapsedRealtime())
    }

    // a space that asks for two ends as soon as two are cached, while its backup group still loads
    @Test
    fun spaceEndsOnceItHasTheCountItAsksForWhileTheBackupStillLoads() {
        // test_pair answers two materials; test_silent's factory returns null.
        LoaderTypeRegistry.register(TestNetwork("test_pair") { listOf(TestNative("One"), TestNative("Two")) })
        LoaderTypeRegistry.register(TestNetwork("test_silent") { null })
        TestArmadaConfig.skipConfigUpdating(true)
        TestArmadaConfig.addGroup(4107, arrayOf("test_pair"), doubleArrayOf(1.0), 3, true, false, false)
        // Added second, with the last flag set: the backup group.
        TestArmadaConfig.addGroup(4107, arrayOf("test_silent"), doubleArrayOf(1.0), 3, true, false, true)
        manager.createEmbeddedSource(4107, 2)

        // The request finishes once test_pair's two materials are cached, and they come out in
        // that order.
        assertEquals(1, request(4107).finished)
        assertEquals(listOf("One", "Two"), manager.fetchEmbeddedMaterial(4107)!!.map { it.title })
    }
}

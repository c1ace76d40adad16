/*
 * Registers a switch listener for one space and answers the switch fetch from a MockWebServer. It
 * checks that the fetch goes to /sw_conf and that a new report reaches the test collector. The
 * forced update runs on a fresh single-thread executor swapped into Robolectric's AsyncTask
 * shadow. The main looper is idled before the listener's recorded changes are read.
 */
package com.gardavio.android.armada

import android.os.Looper
import com.gardavio.android.armada.ArmadaTestHost.await
import com.gardavio.android.armada.api.ISwitchListener
import com.gardavio.android.armada.sdk.ArmadaManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The switch config: the spaces that registered a switch listener ask the server for their
 * switches, and the answer switches them on or off.
 */
@RunWith(RobolectricTestRunner::class)
class ArmadaSwitchTest {

    /**
     * Started inside the test and shut down after it.
     */
    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
    }

    // A switch's id and state are read under two hidden keys, both empty: no value is an id and a
    // state at once, so no switch of the answer applies.
    @Test
    fun switchConfigIsFetchedForTheRegisteredSpaces() {
        server.start()
        ArmadaTestHost.plugIn("http://127.0.0.1:" + server.port)
        // The collector the test host plugged in; its events list shows the fetch's report.
        val collector = ArmadaManager.sDataCollect as ArmadaTestHost.Collector
        val manager = ArmadaManager.getInstance()
        val changes = ArrayList<String>()
        manager.registerSwitchListener(4801, object : ISwitchListener {
            override fun onSwitchOn() {
                changes.add("on")
            }

            override fun onSwitchOff() {
                changes.add("off")
            }
        })
        server.enqueue(MockResponse().setBody("{\"\":[{\"\":4801},{\"\":true}]}"))
        // The report count before the forced update, so that only a new report ends the wait.
        val reports = collector.events.size

        // The start already asked for an update (Fluyt plugs armada in): that fetch waits a random
        // delay of up to five minutes on the updater's single worker, so the forced one gets its own.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor())
        manager.forceUpdateSwitches()
        // The override is reset right after the forced update is submitted, so only that task runs
        // on the new executor.
        ShadowPausedAsyncTask.overrideExecutor(null)

        val request = server.takeRequest(5, TimeUnit.SECONDS)
        assertTrue(request!!.path, request.path.startsWith("/sw_conf"))
        await("the switch report") { collector.events.size > reports }
        // Runs what was posted to the main thread, so any switch callback would already be
        // recorded.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), changes)
    }
}

package com.torrevio.slice.cut.asmr

import android.os.Handler
import android.os.Looper
import com.dorvitec.business.config.IBConfig
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.locating.IServerAddress
import com.dorvitec.business.locating.Region
import com.dorvitec.business.wwkk
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric starts the manifest's Application before every test, all in one JVM: this plugin
 * (META-INF/services) drops the process-wide state of the test before (the Activator, the init
 * status), so that each start activates as a new process does.
 */
class NewProcess : TestEnvironmentLifecyclePlugin {

    override fun onSetupApplicationState() {
        wwkk.Ext.setCurWKBaseInitStatus(wwkk.WKBaseInitStatus.NONE)
        val instance = Activator::class.java.getDeclaredField("sIns").apply { isAccessible = true }
        val activator = instance.get(null) ?: return
        val handler = Activator::class.java.getDeclaredField("mHandler").apply { isAccessible = true }
        (handler.get(activator) as Handler?)?.looper?.quit()
        instance.set(null, null)
    }
}

/** Runs the main looper until the activation that the start began has answered. */
fun awaitActivation() = runMainLooperUntil { wwkk.initStatus() == wwkk.WKBaseInitStatus.COMPLETE }

/** Runs the main looper, where the activation answers, until [done] (10 s at most). */
fun runMainLooperUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    assertTrue(done())
}

/**
 * Starts the business layer again, as the app does, with the app's config but its server
 * address (IBConfig.getServerAddress, a setting) pointed at [server].
 */
fun initWKBaseAppWithServer(server: MockWebServer) {
    val config = UBaseApplication.BConfigImpl()
    wwkk.Ext.initWKBaseApp(RuntimeEnvironment.getApplication(), object : IBConfig by config {
        override fun getServerAddress(region: Region): IServerAddress =
            object : IServerAddress by config.getServerAddress(region) {
                override val serverAddress = "${server.hostName}:${server.port}"
            }
    })
}

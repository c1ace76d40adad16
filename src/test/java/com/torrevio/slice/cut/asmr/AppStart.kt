/*
 * Resets process-wide state between Robolectric tests and lets a test redirect, observe or wait on
 * the business layer. NewProcess runs before each test's application starts and clears static
 * fields by reflection, so the Application start activates from scratch. runMainLooperUntil and
 * awaitActivation drive the main looper until a condition holds, such as the activation
 * completing. withServer wraps a config so that both initWKBaseAppWithServer and useServer can
 * redirect the server address. recordConfigCalls and recordDataPoints install dynamic proxies that
 * log each call as the method name followed by its arguments.
 */
package com.torrevio.slice.cut.asmr

import android.os.Handler
import android.os.Looper
import com.android.fluyt.sdk.EmptyArmada
import com.android.fluyt.sdk.EmptyArmadaManager
import com.android.fluyt.sdk.Fluyt
import com.dorvitec.business.atc.AntiCheatHelper
import com.dorvitec.business.atc.AntiCheatProcessor
import com.dorvitec.business.config.IBConfig
import com.dorvitec.business.func.apptracer.AppTracerImpl
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.dp.DPManager
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.locating.IServerAddress
import com.dorvitec.business.locating.Region
import com.dorvitec.business.wwkk
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Robolectric starts the manifest's Application before every test, all in one JVM: this plugin
 * (META-INF/services) drops the process-wide state of the test before (the Activator, the init
 * status, Fluyt's armada, the anti-cheat helper, the tracer, the active reports under way), so that
 * each start activates as a new process does.
 */
class NewProcess : TestEnvironmentLifecyclePlugin {

    /**
     * Resets the init status and Fluyt's armada first, then the static fields. The Activator's
     * handler looper is quit before its instance is dropped, so that thread does not keep running
     * into the next test.
     */
    override fun onSetupApplicationState() {
        wwkk.Ext.setCurWKBaseInitStatus(wwkk.WKBaseInitStatus.NONE)
        Fluyt.armada = EmptyArmada()
        Fluyt.armadaManager = EmptyArmadaManager()
        AppTracerImpl::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Both static flags are set back to false, so the next start sees no report under way.
        for (requesting in listOf("isActiveRequesting", "isRdauActiveRequesting")) {
            DPManagerImpl::class.java.getDeclaredField(requesting).apply { isAccessible = true }.set(null, false)
        }
        quitAntiCheat()
        val instance = Activator::class.java.getDeclaredField("sIns").apply { isAccessible = true }
        // When no Activator was created there is no handler to stop, and the reset ends here.
        val activator = instance.get(null) ?: return
        val handler = Activator::class.java.getDeclaredField("mHandler").apply { isAccessible = true }
        (handler.get(activator) as Handler?)?.looper?.quit()
        instance.set(null, null)
    }
}

/**
 * Stops the anti-cheat processor that the start began and drops its helper. Its upload check (every
 * 30 s, on its own thread) writes the business settings' empty key, which other values share.
 */
fun quitAntiCheat() {
    // With no helper set, nothing is stopped. Otherwise the processor is quit first and the static
    // reference cleared after.
    val antiCheat = AntiCheatHelper::class.java.getDeclaredField("sInstance").apply { isAccessible = true }
    (antiCheat.get(null) as AntiCheatHelper?)?.let { helper ->
        val processor = AntiCheatHelper::class.java.getDeclaredField("processor").apply { isAccessible = true }
        (processor.get(helper) as AntiCheatProcessor).quit()
        antiCheat.set(null, null)
    }
}

/** Runs the main looper until the activation that the start began has answered. */
fun awaitActivation() = runMainLooperUntil { wwkk.initStatus() == wwkk.WKBaseInitStatus.COMPLETE }

/** Runs the main looper, where the activation answers, until [done] (10 s at most). */
fun runMainLooperUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    // The loop stops at the deadline without failing; the assertTrue below then fails the test if
    // done is still false.
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    assertTrue(done())
}

/** [config] with its server address (IBConfig.getServerAddress, every region) at [address]. */
private fun withServer(config: IBConfig, address: String): IBConfig = object : IBConfig by config {
    override fun getServerAddress(region: Region): IServerAddress =
        object : IServerAddress by config.getServerAddress(region) {
            override val serverAddress = address
        }
}

/**
 * Starts the business layer again, as the app does, with the app's config but its server
 * address pointed at [server].
 */
fun initWKBaseAppWithServer(server: MockWebServer) {
    // The address is the MockWebServer's host:port, with no scheme.
    wwkk.Ext.initWKBaseApp(RuntimeEnvironment.getApplication(),
        withServer(UBaseApplication.BConfigImpl(), "${server.hostName}:${server.port}"))
}

/** Points the running app's server address at [address]. */
fun useServer(address: String) {
    val field = wwkk::class.java.getDeclaredField("config").apply { isAccessible = true }
    // Wraps whatever config is installed, so repeated calls stack wrappers and the latest address
    // wins.
    field.set(null, withServer(field.get(null) as IBConfig, address))
}

/** Keeps each call made to the app's IBConfig (the method's name, then its arguments) and passes it on. */
fun recordConfigCalls(): List<List<Any?>> {
    val field = wwkk::class.java.getDeclaredField("config").apply { isAccessible = true }
    val config = field.get(null) as IBConfig
    val calls = CopyOnWriteArrayList<List<Any?>>()
    // The proxy records each call, then forwards it to the config that was installed before. args
    // is null for methods without parameters, which is why orEmpty is used.
    field.set(null, Proxy.newProxyInstance(IBConfig::class.java.classLoader, arrayOf(IBConfig::class.java)) { _, method, args ->
        calls.add(listOf(method.name) + args.orEmpty())
        method.invoke(config, *args.orEmpty())
    })
    return calls
}

/** Registers a DPManager that keeps each call made to it: the method's name, then its arguments. */
fun recordDataPoints(): List<List<Any?>> {
    val calls = CopyOnWriteArrayList<List<Any?>>()
    wwkk.Ext.setDPManager(Proxy.newProxyInstance(DPManager::class.java.classLoader, arrayOf(DPManager::class.java)) { _, method, args ->
        calls.add(listOf(method.name) + args.orEmpty())
        // The proxy only records and returns null, so no data point reaches any other DPManager.
        null
    } as DPManager)
    return calls
}

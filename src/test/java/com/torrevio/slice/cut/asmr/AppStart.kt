package com.torrevio.slice.cut.asmr

import android.os.Handler
import android.os.Looper
import com.dorvitec.business.atc.AntiCheatHelper
import com.dorvitec.business.atc.AntiCheatProcessor
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.wwkk
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric starts the manifest's Application before every test, all in one JVM: this plugin
 * (META-INF/services) drops the process-wide state of the test before (the Activator, the init
 * status, the anti-cheat helper), so that each start activates as a new process does.
 */
class NewProcess : TestEnvironmentLifecyclePlugin {

    override fun onSetupApplicationState() {
        wwkk.Ext.setCurWKBaseInitStatus(wwkk.WKBaseInitStatus.NONE)
        val antiCheat = AntiCheatHelper::class.java.getDeclaredField("sInstance").apply { isAccessible = true }
        (antiCheat.get(null) as AntiCheatHelper?)?.let { helper ->
            val processor = AntiCheatHelper::class.java.getDeclaredField("processor").apply { isAccessible = true }
            (processor.get(helper) as AntiCheatProcessor).quit()
            antiCheat.set(null, null)
        }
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

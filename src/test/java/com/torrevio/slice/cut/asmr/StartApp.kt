/*
 * Boots the manifest's Application under Robolectric, prints which config, account and managers
 * the wwkk entry point holds, calls awaitActivation, then prints the activation status and token.
 * It then drives the launcher activity until it is finishing and builds the activity that it
 * started. Each manager lookup runs inside runCatching, so a lookup that fails prints a line
 * instead of ending the run. The launcher must finish before nextStartedActivity is read, because
 * the main screen is built from that intent.
 */
package com.torrevio.slice.cut.asmr

import android.app.Activity
import com.dorvitec.business.wwkk
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.lang.reflect.Proxy

/**
 * The start command (README): `mvn test -Dtest=StartApp` runs the app under Robolectric (the
 * Application, then the launcher activity, which hands on to the main screen) and prints what
 * happened. Not one of the tests (the name does not end in Test).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Application from the manifest: ${app.javaClass.name}")
        println("initWKBaseApp: config ${wwkk.ibc().javaClass.name}, account ${wwkk.account().pkg}")
        // linkedMapOf keeps insertion order, so the lines print in the order listed. A lookup that
        // throws, returns null or returns a java.lang.reflect.Proxy prints "not registered". The
        // applink entry throws through error() when appLinkManager is null, so it lands in that
        // case too.
        val managers = linkedMapOf<String, () -> Any>(
            "dp" to { wwkk.dp() }, "abtest" to { wwkk.abtest() }, "tracer" to { wwkk.tracer() },
            "applink" to { wwkk.Ext.appLinkManager ?: error("none") }, "opa" to { wwkk.opa() }, "fluyt" to { wwkk.fluyt() },
            "gdpr" to { wwkk.gdprV2() }, "webview" to { wwkk.webview() }, "material" to { wwkk.material() }
        ).mapValues { (_, manager) ->
            runCatching(manager).getOrNull()?.takeUnless { Proxy.isProxyClass(it.javaClass) }?.javaClass?.name
                ?: "not registered"
        }
        managers.forEach { (name, manager) -> println("manager $name: $manager") }
        awaitActivation()
        println("activation: ${wwkk.initStatus()}, token ${wwkk.getToken()}")
        ShadowLog.getLogsForTag(UBaseApplication::class.java.simpleName)
            .forEach { println("UBaseApplication's listener: ${it.msg}") }

        // the launcher as the system starts it; its enter-skip count-down hands on to the main screen
        val launcher = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        println("screen reached: ${launcher.javaClass.name}")
        // nextStartedActivity is read only after the launcher is finishing. It pops the oldest
        // intent the app started, or gives null if none was started, in which case reading
        // next.component throws.
        runMainLooperUntil { launcher.isFinishing }
        val next = shadowOf(app).nextStartedActivity
        // The started intent is passed to buildActivity so the main screen sees its extras.
        // asSubclass throws ClassCastException if the named class is not an Activity.
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        println("screen reached: ${main.javaClass.name}")
    }
}

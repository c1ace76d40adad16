/*
 * Supplies the host side that armada's initializer needs in Robolectric tests, along with the fake
 * loaders and materials that tests register. plugIn builds a Collector and a Utility around the
 * Robolectric application and passes them, with a new Armada, to ArmadaInitializer; this has to
 * run before a test uses the manager. TestNetwork hands out a LoadImpl whose requestMaterial
 * counts the request and reports the list from fills as a successful load. Callback counts how
 * each request ends, and await drives the main looper between polls so that work posted there can
 * run.
 */
package com.gardavio.android.armada

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.impl.PopupMaterialImpl
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.sdk.Armada
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** The host side of armada in tests: what Fluyt hands to ArmadaInitializer. */
object ArmadaTestHost {

    /**
     * Keeps only the event names, in arrival order, from both the public and the internal record
     * calls, so a test can check which events fired. The copy-on-write list accepts adds from any
     * thread while a test reads it.
     */
    class Collector : IArmadaDataCollector {
        val events = CopyOnWriteArrayList<String>()
        override fun recordData(event: String, data: Map<String, *>) {
            events.add(event)
        }

        override fun recordInternalData(event: String, data: Map<String, *>) {
            events.add(event)
        }
    }

    /**
     * Answers the host's settings with fixed values. Only the server address varies, and a null
     * address is passed on to armada as it is.
     */
    class Utility(private val serverAddress: String?) : IUtility {
        override fun getServerAddress(): String? = serverAddress
        override fun getToken(): String? = null
        override fun ignoreSSLCertificate() = true
        override fun getCertificatePathType() = ""
        override fun getCertificateFilePath() = ""
        override fun getCertificatePassword(): String? = null
        override fun getVersionCode(): Any = 1
        override fun getFluytVersionCode(): Any = 1
        override fun optionalUsageEnabled() = true
    }

    /** Counts how the requests it is handed end. */
    class Callback : LoadMaterialCallBack {
        /**
         * Both counters start at zero, so finished + failed > 0 means the request has ended one
         * way or the other.
         */
        var finished = 0
        var failed = 0
        override fun onFinished() {
            finished++
        }

        override fun onFailed() {
            failed++
        }
    }

    /** Plugs armada into the test application as Fluyt does. */
    fun plugIn(serverAddress: String?): Application {
        val app = RuntimeEnvironment.getApplication()
        ArmadaInitializer.initialize(Armada(), app, app, Collector(), Utility(serverAddress))
        return app
    }

    /** Runs the main looper until the condition holds; background threads run meanwhile. */
    fun await(what: String, condition: () -> Boolean) {
        // The 10 s budget is wall-clock time, not looper time, so a condition that never holds
        // fails the test instead of looping forever.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            // Each pass runs every task already due on the main looper. It then sleeps 10 ms so
            // work on other threads can progress before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A network of the tests: each request fills the given materials (native ones by default), or, given none, does not answer. */
    class TestNetwork(
        private val typeName: String, private val sourceType: Int = 1, val fills: () -> List<MaterialImpl>?
    ) : IMaterialLoaderType {
        /**
         * Counts calls to requestMaterial across every LoadImpl this network created, including
         * calls whose fills returned null.
         */
        var requests = 0

        /**
         * The platform reports itself initialized only after initialize has been called once, and
         * nothing here resets the flag.
         */
        private val platform = object : IMaterialLoaderType.Platform {
            var started = false
            override fun getPlatformName() = typeName
            override fun isInitialized() = started
            override fun initialize(context: Context) {
                started = true
            }

            override fun getVersion() = "1"
        }

        override fun getTypeName() = typeName
        override fun getPlatform(): IMaterialLoaderType.Platform = platform
        override fun canWork() = true
        override fun needPlacement() = false
        override fun supportMultiFloor() = false
        override fun getSourceType() = sourceType
        /**
         * Each call gives a new LoadImpl bound to this network. Timeouts are turned off, so when
         * fills returns null the request stays open: this code reports neither success nor
         * failure.
         */
        override fun createLoadImpl(space: Int, placement: String, options: Any?): LoadImpl {
            val type = this
            return object : LoadImpl(space, placement) {
                override fun getLoaderType() = type
                override fun getSspId() = 1
                override fun getMaxTimeOutTime() = 0L
                override fun supportTimeOut() = false
                override fun onTimeOut() {}
                /**
                 * Answers synchronously on the calling thread and ignores count. The whole list
                 * from fills is reported, for example one TestPopup even when two were asked for.
                 */
                override fun requestMaterial(context: Context, count: Int) {
                    requests++
                    fills()?.let { onLoadSucceed(it) }
                }
            }
        }
    }

    /** A popup material of the tests: it counts its shows. */
    class TestPopup : PopupMaterialImpl() {
        /**
         * showAsPopup always returns true and bumps this counter; tests read it to see how many
         * times the popup was shown.
         */
        var shown = 0
        override fun getMaterialType() = MaterialType.TYPE_APPLOVIN_POPUP
        override fun showAsPopup(): Boolean {
            shown++
            return true
        }
    }

    /**
     * An embedded material with material type 1 and the action title "Open". registerView always
     * reports success, and destroy only records that it was called.
     */
    class TestNative(
        private val title: String,
        private val banner: String? = null,
        private val icon: String? = null,
        private val description: String = ""
    ) : EmbeddedMaterialImpl() {
        var destroyed = false
        override fun getMaterialType() = 1
        override fun getIconUrl(): String? = icon
        override fun getBannerUrl(): String? = banner
        override fun getActionTitle() = "Open"
        override fun getTitle() = title
        override fun getDescription() = description
        override fun registerView(context: Context, view: View) = true
        override fun destroy() {
            destroyed = true
        }
    }
}

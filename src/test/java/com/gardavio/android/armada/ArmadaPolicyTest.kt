/*
 * Checks the policy control kept in ArmadaManager.sPolicyControl. Set-up initializes armada with a
 * utility whose token is non-null, so the token path of the fetch is taken. One test shows that no
 * request reaches the server, then checks PolicyFetcher's parsing on a hand-made response. The
 * other hands a PolicyState straight to the control and reads a DedupLoader's availableCount and
 * request as the state's count and end time change.
 */
package com.gardavio.android.armada

import com.gardavio.android.armada.ArmadaTestHost.TestNative
import com.gardavio.android.armada.ArmadaTestHost.TestNetwork
import com.gardavio.android.armada.ArmadaTestHost.await
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.request.DedupLoader
import com.gardavio.android.armada.sdk.AdSession
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import com.gardavio.android.armada.sdk.policy.PolicyFetcher
import com.gardavio.android.armada.sdk.policy.PolicyState
import com.gardavio.android.resource.ui.core.CoreHelper
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

/**
 * The platforms' policies: fetched with a space's config and handed to the policy control, whose
 * limits the loaders read before they request or hand out materials.
 */
@RunWith(RobolectricTestRunner::class)
class ArmadaPolicyTest {

    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        val app = RuntimeEnvironment.getApplication()
        // Forwards every IUtility call to the test host's utility for this server, except
        // getToken, which returns a token so the policy fetch is attempted.
        val utility = object : IUtility by ArmadaTestHost.Utility("http://127.0.0.1:" + server.port) {
            override fun getToken(): String? = "token"
        }
        // Initialized through ArmadaInitializer rather than plugIn, so that this utility is the
        // one armada uses.
        ArmadaInitializer.initialize(Armada(), app, app, ArmadaTestHost.Collector(), utility)
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    // The policy is fetched only with a token, and the token's header name is hidden: OkHttp refuses
    // a header without name, so neither the policy nor the space's config is asked for. The
    // response's keys are hidden too: each field of a platform's policy is the one value under the
    // empty key.
    @Test
    fun policyFetchWithTheTokenAsksNothingWhileItsHeaderNameIsHidden() {
        val manager = ArmadaManager.getInstance()
        manager.createPopupSource(4701)
        val callback = ArmadaTestHost.Callback()
        manager.requestMaterial(4701, callback)

        // Waits until the request ends either way, so the server's count is final.
        await("the request") { callback.finished + callback.failed > 0 }
        assertEquals(0, server.requestCount)
        val control = ArmadaManager.sPolicyControl!!
        assertTrue(control.getPolicyStates().isEmpty())

        // The policy JSON is passed through CoreHelper.set and stored as the string value of the
        // response.
        val response = "{\"\":\"" + CoreHelper.set("{\"policy_net\":{\"\":-1}}") + "\"}"
        assertTrue(PolicyFetcher.isResponseOk(response))
        val state = PolicyFetcher.parsePolicy(response)["policy_net"]!!
        // So maxCount and endTime both read -1.
        assertEquals(-1, state.maxCount)
        assertEquals(-1L, state.endTime)
    }

    // The events' database name, SQL and authority are hidden: no event is kept, every count is 0.
    @Test
    fun loaderFollowsThePolicyCapOfItsPlatform() {
        // The network would answer one material, so any request that reached it would show in
        // network.requests.
        val network = TestNetwork("policy_net") { listOf(TestNative("B")) }
        val loader = DedupLoader(AdSession(4702, 2, null), network.createLoadImpl(4702, "", null), null, 0)
        loader.addMaterial(TestNative("A"))
        val control = ArmadaManager.sPolicyControl!!
        val now = System.currentTimeMillis()
        // A window that began a second ago and ends in an hour, with count equal to maxCount: the
        // cap is reached.
        val state = PolicyState().apply {
            startTime = now - 1000
            endTime = now + TimeUnit.HOURS.toMillis(1)
            count = 3
            maxCount = 3
        }

        control.updatePolicies(mapOf("policy_net" to state))
        // At the cap the cached material does not count as available.
        assertEquals("capped", 0, loader.availableCount)
        loader.loadAsync(RuntimeEnvironment.getApplication(), MtrRqTp.RT, true, null)
        // The loader reports its request pending, yet the network saw none: the cap refused it.
        await("the refused request") { loader.isRequestPending }
        assertEquals(0, network.requests)

        // Below the cap (2 of 3) the material is available again.
        state.count = 2
        assertEquals(1, loader.availableCount)
        // Once the end time has passed, a count of 3 no longer caps.
        state.endTime = now - 1
        state.count = 3
        assertEquals("policy over", 1, loader.availableCount)

        control.recordEvent(PolicyEvent.Impression, "policy_net", "policy_net", 4702, "")
        assertEquals(0, control.countEvents(PolicyEvent.Impression, 4702, "policy_net", "", TimeUnit.DAYS.toMillis(1)))
        assertEquals(0L, control.getLastEventTime(PolicyEvent.Impression, 4702, "policy_net", ""))
    }
}

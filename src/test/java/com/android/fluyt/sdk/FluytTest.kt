/*
 * Tests under Robolectric how Fluyt plugs armada in: the manager, context and utility it installs,
 * and the spaces the account registers. It also checks that calls made before initialization are
 * carried out once it runs. Last, it checks that ad funnel data points reach the app's recording
 * with their space added.
 */
package com.android.fluyt.sdk

import com.dorvitec.business.func.fluyt.WKBaseFluytAssist
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.ArmadaManager
import com.r_dp.RDPConst
import com.torrevio.slice.cut.asmr.recordDataPoints
import com.torrevio.slice.cut.asmr.runMainLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FluytTest {

    /**
     * Nothing here initializes Fluyt, so these checks hold only if the application's startup
     * already did. Spaces 1000 to 1011 must have sources, and 3221, 3241 and 3263 must be
     * internal.
     */
    @Test
    fun startPlugsArmadaInWithTheAccountsSpaces() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(Fluyt.armada is Armada)
        assertSame(ArmadaManager.getInstance(), wwkk.fluyt().armadaManager)
        assertSame(app, ArmadaManager.sHostContext)
        assertTrue(ArmadaManager.sUtility is ArmadaUtility)
        val manager = ArmadaManager.getInstance()
        listOf(1000, 1001, 1002, 1003, 1010, 1011).forEach { assertNotNull(manager.findAdsSource(it)) }
        listOf(3221, 3241, 3263).forEach { assertTrue(manager.isInternalSpace(it)) }
    }

    @Test
    fun whatIsAskedBeforeArmadaIsPluggedInIsDoneWhenItIs() {
        // as in a process where Fluyt is not initialised yet
        Fluyt.armada = EmptyArmada()
        Fluyt.armadaManager = EmptyArmadaManager()
        var answers = 0
        try {
            Fluyt.armadaManager.createStripSource(4201)
            Fluyt.armadaManager.setInternalSpace(4201, true)
            Fluyt.armadaManager.requestMaterial(4201, object : LoadMaterialCallBack {
                override fun onFinished() {
                    answers++
                }

                override fun onFailed() {
                    answers++
                }
            })
            assertEquals(null, ArmadaManager.getInstance().findAdsSource(4201))

            // initialize carries out the queued calls, so afterwards the source exists, the space
            // is internal and the request's callback fires.
            Fluyt.initialize(RuntimeEnvironment.getApplication(), WKBaseFluytAssist())

            assertNotNull(ArmadaManager.getInstance().findAdsSource(4201))
            assertTrue(ArmadaManager.getInstance().isInternalSpace(4201))
            // The request answers asynchronously, so the main looper runs until exactly one of the
            // two callbacks has counted.
            runMainLooperUntil { answers == 1 }
        } finally {
            // Emptying Fluyt's queues keeps this test's pending entries from reaching other tests
            // in the same process.
            Fluyt.mSourceInfoList.clear()
            Fluyt.mPendingRequests.clear()
            Fluyt.mInterruptTimes.clear()
        }
    }

    @Test
    fun adFunnelDataPointsReachTheAppsDataPointsWithTheirSpace() {
        // Starts capturing data points. Each capture is a list of the call kind, the event name
        // and the parameters.
        val calls = recordDataPoints()
        val collector = Fluyt.rDataCollector!!

        collector.recordAdShown(1002)
        collector.recordTriggerPV(1002, mapOf("page" to 7), 2)

        // Filtering to these two events ignores any other points the calls produce.
        val events = setOf(RDPConst.R_DP_AD_SHOWN, RDataCollector.EVENT_TRIGGER_PV)
        // The collector adds the space under R_DP_ADSPACE to the caller's parameters, and for a
        // trigger PV it also adds the trigger point.
        assertEquals(
            listOf(
                listOf("record", RDPConst.R_DP_AD_SHOWN, mapOf(RDPConst.R_DP_ADSPACE to 1002)),
                listOf("record", RDataCollector.EVENT_TRIGGER_PV,
                    mapOf("page" to 7, RDPConst.R_DP_ADSPACE to 1002, RDataCollector.KEY_TRIGGER_POINT to 2))
            ), calls.filter { it[1] in events }
        )
    }
}

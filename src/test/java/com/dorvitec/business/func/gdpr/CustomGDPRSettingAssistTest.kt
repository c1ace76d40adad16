/*
 * Robolectric tests for the GDPR consent helpers. A layout assist drives the privacy-policy
 * dialog, and a setting assist holds two switches, read back through isSendDPStatistics and
 * isSubscribeAdvertisement. Accepting the dialog turns both consents on, and closing it leaves
 * them off. The data-point switch gates the personalised-ads one, so ads are on only while both
 * switches are on. The last test wraps Fluyt.armada in a dynamic proxy and reads the recorded
 * config calls, to see each consent change forwarded to both sinks in order.
 */
package com.dorvitec.business.func.gdpr

import com.android.fluyt.sdk.Fluyt
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.api.IArmada
import com.torrevio.slice.cut.asmr.recordConfigCalls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class CustomGDPRSettingAssistTest {

    /**
     * Both assists are built when the test instance is created, from the same wwkk.gdprV2()
     * factory, so every step of a test acts on one dialog and one settings pair.
     */
    private val dialog = wwkk.gdprV2().createCustomGDPRLayoutAssist(DPConst.PRIVACY_POLICY_DIALOG)
    private val settings = wwkk.gdprV2().createCustomGDPRSettingAssist()

    /**
     * Checks both consents together, so each step pins the whole state rather than a single
     * switch.
     */
    private fun assertConsent(dpCollect: Boolean, personalisedAds: Boolean) {
        assertEquals(dpCollect, settings.isSendDPStatistics())
        assertEquals(personalisedAds, settings.isSubscribeAdvertisement())
    }

    @Test
    fun acceptedConsentAllowsBothAndRefusingDataPointsRefusesPersonalisedAdsToo() {
        assertConsent(dpCollect = false, personalisedAds = false)
        // Closing the dialog without accepting gives no consent, so both consents stay off.
        dialog.actionDialogClose()
        assertConsent(dpCollect = false, personalisedAds = false)

        dialog.actionUserAccept()
        assertConsent(dpCollect = true, personalisedAds = true)

        // Confirming the data-point dialog turns collection off, and ads follow it off even though
        // their own switch was never touched.
        settings.onSendDPStatisticsDialogConfirmed()
        assertConsent(dpCollect = false, personalisedAds = false)

        // Checking data points again brings ads back as well, because the ads switch itself was
        // still on.
        settings.onSendDPStatisticsChecked()
        assertConsent(dpCollect = true, personalisedAds = true)
    }

    @Test
    fun personalisedAdsFollowTheirOwnSwitchOnlyWhileDataPointsAreOn() {
        dialog.actionUserAccept()
        // With data points on, the ads switch alone decides: confirming its dialog turns ads off,
        // and checking it turns them back on.
        settings.onSubscribeAdvertisementDialogConfirmed()
        assertConsent(dpCollect = true, personalisedAds = false)
        settings.onSubscribeAdvertisementChecked()
        assertConsent(dpCollect = true, personalisedAds = true)

        settings.onSendDPStatisticsDialogConfirmed()
        // Checking ads while data points are off leaves ads off, because the data-point switch
        // overrides the ads one.
        settings.onSubscribeAdvertisementChecked()
        assertConsent(dpCollect = false, personalisedAds = false)
    }

    // PrivacyPolicyAssistImpl, handed over by wwkk.gdprV2().init() at the start, passes each change
    // on: usage collection to the app's IBConfig, personalised ads to Fluyt (and its armada).
    @Test
    fun consentReachesTheConfigAndFluyt() {
        // Each recorded config call is a list holding the method name and then its argument, which
        // is how the filter at the end reads it.
        val config = recordConfigCalls()
        val armada = Fluyt.armada
        val material = ArrayList<Any?>()
        // The proxy notes the first argument of every allowPersonalizedMaterial call and forwards
        // every call to the previous armada, so its behaviour is kept.
        Fluyt.armada = Proxy.newProxyInstance(IArmada::class.java.classLoader, arrayOf(IArmada::class.java)) { _, method, args ->
            if (method.name == "allowPersonalizedMaterial" && args != null) material.add(args[0])
            // Reflection passes null args for methods without parameters, hence orEmpty before
            // spreading.
            method.invoke(armada, *args.orEmpty())
        } as IArmada

        assertFalse(wwkk.gdprV2().isDPCollectEnabled)
        dialog.actionUserAccept()
        assertTrue(wwkk.gdprV2().isDPCollectEnabled)
        settings.onSendDPStatisticsDialogConfirmed()
        assertFalse(wwkk.gdprV2().isDPCollectEnabled)

        // Accepting and then refusing gives exactly one true and one false per sink, in that
        // order, so the closed start state sent nothing.
        val usage = config.filter { it[0] == "allowPersonalizedUsageCollect" }.map { it[1] }
        assertEquals(listOf(true, false), usage)
        assertEquals(listOf(true, false), material)
    }
}

package com.dorvitec.business.func.gdpr

import com.dorvitec.business.func.record.dp.DPConst
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CustomGDPRSettingAssistTest {

    private val app = RuntimeEnvironment.getApplication()

    // GDPRManagerImpl creates these; it joins wwkk (gdprV2()) with PrivacyPolicyAssistImpl, which
    // waits for Fluyt
    private val dialog = CustomGDPRLayoutAssist(app, DPConst.PRIVACY_POLICY_DIALOG)
    private val settings = CustomGDPRSettingAssist(app)

    private fun assertConsent(dpCollect: Boolean, personalisedAds: Boolean) {
        assertEquals(dpCollect, settings.isSendDPStatistics())
        assertEquals(personalisedAds, settings.isSubscribeAdvertisement())
    }

    @Test
    fun acceptedConsentAllowsBothAndRefusingDataPointsRefusesPersonalisedAdsToo() {
        assertConsent(dpCollect = false, personalisedAds = false)
        dialog.actionDialogClose()
        assertConsent(dpCollect = false, personalisedAds = false)

        dialog.actionUserAccept()
        assertConsent(dpCollect = true, personalisedAds = true)

        settings.onSendDPStatisticsDialogConfirmed()
        assertConsent(dpCollect = false, personalisedAds = false)

        settings.onSendDPStatisticsChecked()
        assertConsent(dpCollect = true, personalisedAds = true)
    }

    @Test
    fun personalisedAdsFollowTheirOwnSwitchOnlyWhileDataPointsAreOn() {
        dialog.actionUserAccept()
        settings.onSubscribeAdvertisementDialogConfirmed()
        assertConsent(dpCollect = true, personalisedAds = false)
        settings.onSubscribeAdvertisementChecked()
        assertConsent(dpCollect = true, personalisedAds = true)

        settings.onSendDPStatisticsDialogConfirmed()
        settings.onSubscribeAdvertisementChecked()
        assertConsent(dpCollect = false, personalisedAds = false)
    }
}

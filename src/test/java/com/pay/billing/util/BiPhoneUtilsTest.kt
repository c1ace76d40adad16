/*
 * Checks that BiPhoneUtils takes the mobile country code from the leading digits of the subscriber
 * ID, and only when READ_PHONE_STATE is granted; otherwise the result is 0.
 */
package com.pay.billing.util

import android.Manifest
import android.content.Context
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BiPhoneUtilsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theCountryCodeIsTheImsisFirstDigitsOnceThePhoneStateMayBeRead() {
        val telephony = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(telephony).setSubscriberId("310260000000000")
        // Without READ_PHONE_STATE the code is 0, even though a subscriber ID is set.
        assertEquals(0, BiPhoneUtils.getMobileCountryCode(app))

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        assertEquals(310, BiPhoneUtils.getMobileCountryCode(app))
        // A two-digit ID is shorter than a three-digit code, so the result falls back to 0.
        shadowOf(telephony).setSubscriberId("31")
        assertEquals(0, BiPhoneUtils.getMobileCountryCode(app))
    }
}

/*
 * Checks WKBaseUrlHelper.isNormalUrl against referrers written straight into Fluyt's preferences.
 * An empty referrer and the two channel codes count as normal; any other value does not.
 */
package com.dorvitec.business.base

import com.android.fluyt.sdk.Fluyt
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WKBaseUrlHelperTest {

    /**
     * Checks with [referrer] kept where Fluyt keeps it (the empty key, hidden). Fluyt's process-life
     * thread writes a number under that key all the time: the check counts once the referrer was
     * still there after it, so that no number came in between.
     */
    private fun isNormalUrlWith(referrer: String): Boolean {
        // The retries are bounded by ten seconds of wall time. If no read-back ever matches, the
        // helper throws instead of returning a stale result.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            Fluyt.sPrefs!!.setString("", referrer)
            val normal = WKBaseUrlHelper.isNormalUrl()
            // A result is returned only when its referrer was still in place after the call, so it
            // was computed from the intended input.
            if (Fluyt.getReferrer() == referrer) return normal
        }
        throw AssertionError("the referrer $referrer was never read back")
    }

    // The two channel codes are hidden: StringFog gives them back as written.
    @Test
    fun noReferrerOrTheChannelsAreNormalAnyOtherIsNot() {
        assertTrue(isNormalUrlWith(""))
        assertTrue(isNormalUrlWith("Ag=="))
        assertTrue(isNormalUrlWith("XRQGVVZQUQ=="))
        assertFalse(isNormalUrlWith("utm_source=other"))
    }
}

/*
 * Checks that callbacks queued with tokenVaildAction before activation run exactly once when it
 * completes, that a removed callback never runs, and that a callback queued while a token exists
 * runs at once.
 */
package com.dorvitec.business.func.record.activate

import com.torrevio.slice.cut.asmr.awaitActivation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenProviderTest {

    /**
     * Counts onSuccess calls, so a test can tell whether a callback ran and how many times.
     */
    private class Counter : TokenProvider.TokenVaildActionCallBack {
        var calls = 0
        override fun onSuccess() {
            calls++
        }
    }

    @Test
    fun tokenValidActionWaitsForTheActivationUnlessRemoved() {
        val waiting = Counter()
        val removed = Counter()
        TokenProvider.tokenVaildAction(waiting)
        TokenProvider.tokenVaildAction(removed)
        // Removed before activation, so it must never be called.
        TokenProvider.removeTokenValidAction(removed)
        assertEquals(0, waiting.calls)

        awaitActivation()
        assertEquals(1, waiting.calls)
        assertEquals(0, removed.calls)

        // with a token, at once
        val later = Counter()
        TokenProvider.tokenVaildAction(later)
        assertEquals(1, later.calls)
    }
}

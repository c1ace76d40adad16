/*
 * Tests how ServerLocator's stored region relates to the device locale. After activation under
 * en-US, getServerRegion(true) returns the stored region, while getServerRegion(false) follows the
 * current qualifiers. Only recordServerRegion(true) replaces the stored region.
 */
package com.dorvitec.business.locating

import com.torrevio.slice.cut.asmr.awaitActivation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ServerLocatorTest {

    @Test
    @Config(qualifiers = "en-rUS")
    fun theRegionRecordedAtActivationStaysWhenTheCountryChanges() {
        awaitActivation()
        assertEquals(Region.US, ServerLocator.getServerRegion(true))

        RuntimeEnvironment.setQualifiers("de-rDE")
        // Germany maps to EEA, read from the current locale.
        assertEquals(Region.EEA, ServerLocator.getServerRegion(false))
        assertEquals(Region.US, ServerLocator.getServerRegion(true))
        // Recording with false leaves the stored US region unchanged.
        ServerLocator.recordServerRegion(false)
        assertEquals(Region.US, ServerLocator.getServerRegion(true))

        RuntimeEnvironment.setQualifiers("ja-rJP")
        assertEquals(Region.OTHER, ServerLocator.getServerRegion(false))
        // Recording with true overwrites the stored region with the current one, OTHER for Japan.
        ServerLocator.recordServerRegion(true)
        assertEquals(Region.OTHER, ServerLocator.getServerRegion(true))
    }
}

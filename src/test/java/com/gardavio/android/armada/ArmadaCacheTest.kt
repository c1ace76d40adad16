/*
 * Tests a loader's material cache directly, with no server. Materials are added by hand and their
 * requestTime is pushed into the past. availableCount is then read, and the asserts show that this
 * read drops and destroys whatever has expired. The last test runs a MaterialDeduplicator over the
 * cached materials to show which ones a hand-out would skip.
 */
package com.gardavio.android.armada

import com.gardavio.android.armada.ArmadaTestHost.TestNative
import com.gardavio.android.armada.ArmadaTestHost.TestNetwork
import com.gardavio.android.armada.request.BasicLoader
import com.gardavio.android.armada.request.DedupLoader
import com.gardavio.android.armada.request.MainLooperLoader
import com.gardavio.android.armada.request.StandardLoader
import com.gardavio.android.armada.sdk.AdSession
import com.gardavio.android.armada.sdk.MaterialDeduplicator
import com.gardavio.android.armada.utility.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/**
 * The rules a space's material cache keeps: how long a material stays, and which are duplicates.
 */
@RunWith(RobolectricTestRunner::class)
class ArmadaCacheTest {

    /**
     * Its factory returns an empty list, so no material comes from the network: every material in
     * these tests is added with addMaterial.
     */
    private val network = TestNetwork("cache_native") { emptyList() }

    @Before
    fun setUp() {
        // Plugged in without a server URL, since nothing here fetches a config.
        ArmadaTestHost.plugIn(null)
    }

    /**
     * A DedupLoader whose AdSession and network load implementation both use the given space.
     */
    private fun loader(space: Int) = DedupLoader(AdSession(space, 2, null), network.createLoadImpl(space, "", null), null, 0)

    @Test
    fun materialExpiresAfterTheCacheTimeOfItsConfig() {
        val loader = loader(4201)
        // A one-minute limit: 50 seconds old is inside it, 70 seconds old is past it.
        loader.setTimeoutMinutes(1)
        val fresh = TestNative("Fresh")
        val stale = TestNative("Stale")
        loader.addMaterial(fresh)
        loader.addMaterial(stale)
        // Back-dates each material after it is added: fresh by 50 s and stale by 70 s, against the
        // 60 s limit.
        loader.cache.first { it.materialImpl === fresh }.requestTime = TimeUtils.now() - TimeUnit.SECONDS.toMillis(50)
        loader.cache.first { it.materialImpl === stale }.requestTime = TimeUtils.now() - TimeUnit.SECONDS.toMillis(70)

        // Counting keeps the fresh material and destroys the stale one.
        assertEquals(1, loader.availableCount)
        assertTrue(stale.destroyed)
        assertFalse(fresh.destroyed)
    }

    @Test
    fun materialWithoutCacheTimeLastsTheNetworksDefault() {
        // No setTimeoutMinutes here, so the network's default applies; the two ages below place it
        // between 59 and 61 minutes.
        val loader = loader(4202)
        val native = TestNative("Default")
        loader.addMaterial(native)
        val material = loader.cache.first()

        material.requestTime = TimeUtils.now() - TimeUnit.MINUTES.toMillis(59)
        assertEquals(1, loader.availableCount)
        material.requestTime = TimeUtils.now() - TimeUnit.MINUTES.toMillis(61)
        assertEquals(0, loader.availableCount)
        assertTrue(native.destroyed)
    }

    @Test
    fun countOfValidMaterialsKeepsThem() {
        // The same keep-and-count rule is checked for three other loader kinds, each built through
        // its constructor reference with the same arguments.
        for (create in listOf(::BasicLoader, ::StandardLoader, ::MainLooperLoader)) {
            val loader = create(AdSession(4203, 2, null), network.createLoadImpl(4203, "", null), null, 0)
            val native = TestNative("Counted")
            loader.addMaterial(native)

            // One added material gives a request count of 1, stays available and is not destroyed.
            assertEquals(1, loader.getRequestCount())
            assertFalse(native.destroyed)
            assertEquals(1, loader.availableCount)
        }
    }

    @Test
    fun handOutSkipsMaterialsWithTheSameTitleAndBanner() {
        val loader = loader(4204)
        loader.addMaterial(TestNative("A", "banner-1"))
        val materials = loader.cache.toList()
        // Built with 1; the asserts show it remembers one key at a time.
        val deduplicator = MaterialDeduplicator(1)

        assertTrue(deduplicator.acceptMaterial(materials[0]))
        // The same material a second time is refused.
        assertFalse(deduplicator.acceptMaterial(materials[0]))
        // Same banner but another title makes another key, so this material is accepted.
        loader.addMaterial(TestNative("B", "banner-1"))
        val other = loader.cache.first { it != materials[0] }
        assertTrue(deduplicator.acceptMaterial(other))
        // only the last key is kept: the first one may be handed out again
        assertTrue(deduplicator.acceptMaterial(materials[0]))
        // clear() forgets the kept key, so the last accepted material passes again.
        deduplicator.clear()
        assertTrue(deduplicator.acceptMaterial(other))
    }
}

/*
 * Tests what the activator does to the stored activation token when the process starts again.
 * restartProcess re-runs the application setup and then fetches the activator, after the Before
 * hook has let the first activation finish. On the same app version the token survives. A lower
 * stored version clears the token, keeps it as the old token, and activates again until a new
 * token is delivered to listeners.
 */
package com.dorvitec.business.func.record.activate

import com.dorvitec.business.config.SettingId
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.torrevio.slice.cut.asmr.NewProcess
import com.torrevio.slice.cut.asmr.awaitActivation
import com.torrevio.slice.cut.asmr.runMainLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivatorTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read asks SharePreUtils again instead of holding one instance across the
     * simulated restart.
     */
    private val prefs get() = SharePreUtils.getInstance(app)

    @Before
    fun activated() = awaitActivation()

    private fun restartProcess(): Activator {
        // Re-runs the application state setup within the same test, as a new process start would.
        NewProcess().onSetupApplicationState()
        return Activator.getInstance(app)
    }

    @Test
    fun aRestartOnTheSameVersionKeepsTheToken() {
        val token = TokenProvider.getToken(app)
        assertEquals(Utils.getVersionCode(app), prefs.getInt(SettingId.LAST_ACTIVATE_VERSION, 0))

        val activator = restartProcess()
        assertTrue(TokenProvider.checkToken(app))
        assertFalse(activator.isActivating)
        assertEquals(token, TokenProvider.getToken(app))
    }

    @Test
    fun anUpgradeDropsTheTokenUntilReactivatedWithIt() {
        prefs.setStringValue(SettingId.ACTIVATE_TOKEN, "legacy-token")
        // A stored version one below the current build makes the restart count as an upgrade.
        prefs.setIntValue(SettingId.LAST_ACTIVATE_VERSION, Utils.getVersionCode(app) - 1)

        val activator = restartProcess()
        assertNull(TokenProvider.getToken(app))
        // The pre-upgrade token is moved to the old-token setting while the current token is
        // cleared.
        assertEquals("legacy-token", prefs.getStringValue(SettingId.ACTIVATE_OLD_TOKEN))
        val delivered = ArrayList<String>()
        activator.registerActivateListener(object : Activator.OnTokenAvailable {
            override fun onTokenAvailable(token: String) {
                delivered.add(token)
            }
        })

        assertFalse(TokenProvider.checkToken(app))
        assertTrue(activator.isActivating)
        // The new activation answers asynchronously, so the main looper runs until a token is
        // stored.
        runMainLooperUntil { TokenProvider.getToken(app) != null }

        val token = TokenProvider.getToken(app)!!
        assertNotEquals("legacy-token", token)
        assertEquals(listOf(token), delivered)
        // The new token replaces the old-token setting, and the upgrade state is over.
        assertEquals(token, prefs.getStringValue(SettingId.ACTIVATE_OLD_TOKEN))
        assertFalse(TokenProvider.isUpgrade(app))
    }
}

/*
 * Writes to the settings and priority content providers through the app's ContentResolver and
 * reads the values back. This tests each provider's URI handling and storage on its own. The first
 * test also shows that a value set through ArmadaManager.sSettings does not come back.
 */
package com.gardavio.android.armada

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.gardavio.android.armada.sdk.ArmadaManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The settings and priority stores: values written through their content providers and read back
 * through them.
 */
@RunWith(RobolectricTestRunner::class)
class ArmadaSettingsTest {

    // The settings' own URIs are made of hidden strings (no scheme, no authority with them empty), so
    // what armada writes through its settings is not kept; the provider answers what reaches it.
    @Test
    fun settingWrittenThroughItsProviderIsReadBack() {
        val app = ArmadaTestHost.plugIn(null)
        // The path after "settings" gives the key, flag, and its type, boolean.
        val uri = Uri.parse("content://com.torrevio.slice.cut.asmr.SettingsContentProvider/settings/flag/boolean")

        app.contentResolver.insert(uri, ContentValues().apply { put("flag", true) })

        app.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // The stored true reads back as the int 1 in the first column.
            assertEquals(1, it.getInt(0))
        }
        ArmadaManager.sSettings!!.setSwitchTransBack("back")
        assertNull(ArmadaManager.sSettings!!.getSwitchTransBack())
    }

    // The priority store's type keys are hidden, so empty, and a URI has no empty segment: the
    // provider keeps what is inserted but answers no type.
    @Test
    fun priorityValueIsKeptByItsProviderButNotReadBack() {
        val app = ArmadaTestHost.plugIn(null)
        val uri = Uri.parse("content://com.torrevio.slice.cut.asmr.PriorityContentProvider/priority/name/string")

        app.contentResolver.insert(uri, ContentValues().apply { put("name", "value") })

        // The inserted value is read straight from the shared preferences the provider writes to.
        assertEquals("value", app.getSharedPreferences("", Context.MODE_PRIVATE).getString("name", null))
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // The query returns a row, but its value is null.
            assertNull(it.getString(0))
        }
    }
}

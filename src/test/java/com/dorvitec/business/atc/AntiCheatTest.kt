/*
 * Drives AntiCheatHelper with synthetic MotionEvents and checks the serialized AtData record that
 * its processor thread writes into the app's files directory. gesture() feeds events the way the
 * base activity would. storedRecord() pumps the main looper until exactly one file there reads
 * back as a whole record, and each test then asserts fields of that record. The first test posts a
 * sticky battery broadcast and idles the looper before the gesture, because the record's cap field
 * is checked against that broadcast.
 */
package com.dorvitec.business.atc

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.view.MotionEvent
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.torrevio.slice.cut.asmr.runMainLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem
import java.io.ObjectInputStream

@RunWith(RobolectricTestRunner::class)
class AntiCheatTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Hands a gesture to the helper as WKBaseMainBaseActivity.dispatchTouchEvent does. */
    private fun gesture(vararg actions: Int) {
        // All events share downTime 1000, and each later one is 40 ms later and 30 px further
        // right. For DOWN then UP, the UP lands at 1040 ms and x 150, which is why press_time is
        // expected to be "40".
        val down = 1000L
        actions.forEachIndexed { i, action ->
            val ev = MotionEvent.obtain(down, down + 40L * i, action, 120f + 30 * i, 300f, 0)
            AntiCheatHelper.get()?.collectMainPageInfo(ev)
            ev.recycle()
        }
    }

    /** The records that the processor's thread has stored (its folder's name is hidden: filesDir). */
    private fun storedRecord(): AtData {
        var record: AtData? = null
        // the file shows before the processor's thread has written all of it
        runMainLooperUntil {
            // singleOrNull yields null while no file or several files exist. runCatching turns the
            // exception from a partly written stream into null, so the wait keeps going.
            record = app.filesDir.listFiles()!!.singleOrNull()?.let { file ->
                runCatching { ObjectInputStream(file.inputStream()).use { it.readObject() as AtData } }.getOrNull()
            }
            record != null
        }
        return record!!
    }

    @Test
    fun aTapOnTheMainScreenIsStoredAsAnAntiCheatRecord() {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50))
        shadowOf(Looper.getMainLooper()).idle()

        gesture(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)

        val record = storedRecord()
        // cap is the battery percentage: level 21 of scale 50 is 21 * 100 / 50 = 42.
        assertEquals(AntiCheatHelper.TYPE_MAIN_PAGE.toString(), record.type)
        // mlen counts the two events of the gesture. is_s "1" marks it as a tap, since there was
        // no move.
        assertEquals("2", record.mlen)
        assertEquals("1", record.is_s)
        assertEquals("42", record.cap)
        assertEquals(Utils.getTrueScreenWidth(app).toString(), record.sx)
        val up = record.mes!![1]
        assertEquals(MotionEvent.ACTION_UP.toString(), up.action)
        assertEquals("40", up.press_time)
        // The DOWN and the UP of one gesture carry the same group.
        assertEquals(record.mes!![0].group, up.group)
        assertEquals("1", up.in_active_area)
    }

    @Test
    fun aSwipeIsNoTapAndMarksAMove() {
        gesture(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
        // The move flag can be read right after the gesture, before any record has been stored.
        assertTrue(AntiCheatHelper.get()!!.isMoveInSection)

        val record = storedRecord()
        assertEquals("0", record.is_s)
        // All three events of the swipe, including the MOVE, are kept in mes.
        assertEquals(3, record.mes!!.size)
    }

    // The day stamp and the day's count of the uploads share one (hidden, empty) preference key:
    // with today's stamp there, the count reads as none, and the gesture is stored.
    @Test
    fun aGestureIsStoredWhileTheDayStampHoldsTheSharedKey() {
        SharePreUtils.getInstance().putLong("", ShadowSystem.currentTimeMillis())
        gesture(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        storedRecord()
    }
}

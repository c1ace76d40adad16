/*
 * Checks period and unit time rules under Robolectric. A default period is valid, covers 00:00
 * through 23:59 and rejects null. Unit times compare by hour, then minute, and empty text parses
 * to no time.
 */
package com.android.fluyt.function

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FunctionPeriodTimeTest {

    /**
     * Builds a unit time by setting its hour and minute fields directly, without parsing.
     */
    private fun at(hour: Int, minute: Int) = FunctionUnitTime().also { it.mHour = hour; it.mMinute = minute }

    @Test
    fun defaultPeriodCoversTheDayUntilItsLastMinute() {
        val period = FunctionPeriodTime()
        assertTrue(period.isValidTime())
        assertTrue(period.isInPeriodTime(at(0, 0)))
        assertTrue(period.isInPeriodTime(at(12, 30)))
        assertTrue(period.isInPeriodTime(at(23, 59)))
        assertFalse(period.isInPeriodTime(null))
    }

    @Test
    fun unitTimeOrdersByHourThenMinute() {
        assertTrue(at(10, 5).after(at(9, 59)))
        // Equal times count as after, so after really means at or after.
        assertTrue(at(10, 5).after(at(10, 5)))
        assertFalse(at(10, 4).after(at(10, 5)))
        assertFalse(at(10, 4).after(null))
        assertFalse(FunctionUnitTime().isValidTime())
    }

    @Test
    fun emptyTextParsesToNoTime() {
        val unit = FunctionUnitTime()
        assertFalse(unit.parseTime(""))
        assertFalse(unit.isValidTime())
        assertFalse(FunctionPeriodTime().parseTime(""))
    }
}

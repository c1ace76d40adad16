/*
 * A single callback whose argument is the remaining time in milliseconds.
 */
package com.dorvitec.business.func.material

/** Told of the time that remains before the resume ad, once a second. */
interface CountDownListener {
    fun onCountDown(millisUntilFinished: Long)
}

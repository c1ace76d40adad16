/*
 * One callback for every way the material ends, so it does not say which one happened.
 */
package com.dorvitec.business.func.material.enterskip

/** Told when the splash's enter-skip material is done: counted down, skipped, clicked or closed. */
interface OnFinishListener {
    fun onFinish()
}

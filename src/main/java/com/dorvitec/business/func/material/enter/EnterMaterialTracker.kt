/*
 * Keeps a single tracker that, on first access, takes the account's enter davinciId as its space,
 * sets its data path and registers itself with addMaterialTracker.
 */
package com.dorvitec.business.func.material.enter

import com.dorvitec.business.wwkk
import com.gardavio.android.armada.api.MaterialTracker
import com.torrevio.slice.cut.asmr.StringFog

/**
 * The enter material's request, fill and show times, which armada fills in for its space; the
 * splash adds its own times and records them once, at its time-out.
 */
object EnterMaterialTracker : MaterialTracker() {

    init {
        // The init block runs once, so if the account has no enter material when the tracker is
        // first touched, the space stays 0 for the life of the process.
        materialSpace = wwkk.account().material?.enter?.davinciId ?: 0
        dataPath = StringFog.decrypt("")
        addMaterialTracker(this)
    }
}

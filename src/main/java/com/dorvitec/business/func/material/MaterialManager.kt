/*
 * Hands out one object per placement, each typed as its concrete class so callers reach
 * class-specific calls such as ExitMaterial.checkAndRequestDelay. It also carries a read-write
 * flag and a test of whether an activity is an ad screen.
 */
package com.dorvitec.business.func.material

import android.app.Activity
import com.dorvitec.business.func.material.enter.EnterMaterial
import com.dorvitec.business.func.material.enterskip.SplashCounterMaterial
import com.dorvitec.business.func.material.exit.ExitMaterial
import com.dorvitec.business.func.material.resume.ResumeMaterial

/**
 * The app's screen ad placements (wwkk.material()): enter, enter-skip, exit and resume.
 */
interface MaterialManager {

    fun enter(): EnterMaterial

    fun enterSkip(): SplashCounterMaterial

    fun exit(): ExitMaterial

    fun resume(): ResumeMaterial

    /** Whether the splash hands on through the enter-skip material alone when both are enabled. */
    fun isFixEnterConflict(): Boolean

    fun setFixEnterConflict(fix: Boolean)

    /** Whether [activity] is one that shows an ad. */
    fun isFluytActivity(activity: Activity): Boolean
}

/*
 * registerInstance builds the only instance through the private constructor and hands it to
 * wwkk.Ext. Enter and exit are created here, while enter-skip and resume are shared singletons of
 * their own classes. The resume page comes from a FragmentProvider that the app can replace.
 */
package com.dorvitec.business.func.material

import android.app.Activity
import androidx.fragment.app.Fragment
import com.dorvitec.business.func.material.enter.EnterMaterial
import com.dorvitec.business.func.material.enterskip.SplashCounterMaterial
import com.dorvitec.business.func.material.exit.ExitMaterial
import com.dorvitec.business.func.material.resume.ResumeMaterial
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.sdk.KeywordFilter

class MaterialManagerImpl private constructor() : MaterialManager {

    companion object {
        fun registerInstance() {
            wwkk.Ext.setMaterialManager(MaterialManagerImpl())
        }
    }

    /** Gives the page that WKBaseResumePreActivity shows before the resume material, if any. */
    interface FragmentProvider {
        val fragment: Fragment?
    }

    /**
     * The default provider answers null, so no page is given until the app assigns its own
     * provider.
     */
    var resumeFragmentProvider: FragmentProvider = object : FragmentProvider {
        override val fragment: Fragment? = null
    }

    private val enter = EnterMaterial()
    private val exit = ExitMaterial()
    // follows the app to the foreground and back from the start
    private val resume = ResumeMaterial.instance
    /**
     * Starts true, so the conflict fix is on unless the app calls setFixEnterConflict(false).
     */
    private var fixEnterConflict = true

    override fun enter() = enter

    override fun enterSkip() = SplashCounterMaterial.INSTANCE

    override fun exit() = exit

    override fun resume() = resume

    override fun isFixEnterConflict() = fixEnterConflict

    override fun setFixEnterConflict(fix: Boolean) {
        fixEnterConflict = fix
    }

    /**
     * Matches on the canonical name of the activity's class. An anonymous or local class has none,
     * and orEmpty keeps that null out of the keyword check.
     */
    override fun isFluytActivity(activity: Activity) =
        KeywordFilter.instance.containsKeyword(activity.javaClass.canonicalName.orEmpty())
}

/*
 * Decides when to put up a full-screen pre-page as the app comes back to the foreground, and when
 * to show, request or destroy materials around it. The singleton registers
 * ResumeActivityLifecycleCallbacks on the application when it is created, and receives its
 * foreground, background and activity-start events through the listener methods. On foreground, a
 * returning activity of the main class that is not excluded, with a cached material, has its hash
 * recorded before WKBaseResumePreActivity is launched. When that same activity next starts, the
 * cached material is shown and another is requested. Going to background requests a material,
 * destroys a shown one for main-class activities and clears the recorded hash.
 */
package com.dorvitec.business.func.material.resume

import android.app.Activity
import androidx.lifecycle.LifecycleObserver
import com.android.fluyt.sdk.Fluyt
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.base.WKBaseMainBaseActivity
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.func.material.CountDownListener
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

class ResumeMaterial private constructor() : AbstractWKBaseMaterial(), LifecycleObserver, ResumeActivityLifecycleCallbacks.OnStatusChangeListener {


    companion object {

        @Volatile
        private var sIns: ResumeMaterial? = null

        /**
         * This initializer runs once, when the companion object is loaded, so instance is fixed to
         * the first object created and sIns is set at the same time.
         */
        val instance: ResumeMaterial = sIns ?: synchronized(this) {
            sIns ?: ResumeMaterial().also { sIns = it }
        }
    }


    private val mLifecycleCallback = ResumeActivityLifecycleCallbacks()

    var isEnable: Boolean = false
    internal var countDownListener: CountDownListener? = null

    private var material: AccountConfig.MaterialBean? = null
    /**
     * isAssignableFrom is used against this class, so subclasses of it also count as main
     * activities.
     */
    private var mMainClass: Class<*> = WKBaseMainBaseActivity::class.java

    /**
     * The pre-page reads this once in its onCreate, so a change made later does not affect a
     * countdown already running.
     */
    internal var countDownMillis: Long = 3000
    private val mExcludeClass = ArrayList<String>()
    /**
     * Zero means no pending show; it is set on foreground and consumed by onActivityStarted.
     */
    private var mResumeActivityHash = 0

    /**
     * Registration happens once, on first use of instance, and is never undone here.
     */
    init {
        mLifecycleCallback.setOnStatusChangeListneer(this)
        wwkk.app().registerActivityLifecycleCallbacks(mLifecycleCallback)

    }

    override fun setMaterial(material: AccountConfig.MaterialBean?) {
        this.material = material
    }


    /**
     * An explicitly set material wins; otherwise the account's resume material is used, and if
     * both are null an exception is thrown rather than null returned.
     */
    override fun getMaterial(): AccountConfig.MaterialBean? {

        return material ?: wwkk.account()
                .material?.resume
                ?: throw RuntimeException(StringFog.decrypt(""))
    }


    private fun hasBackupConfig(): Boolean {
        return Fluyt.armadaManager.hasBackupMaterialConfig(getMaterial()!!.davinciId)
    }

    /**
     * Later checks overwrite earlier ones, so being uninitialized takes precedence: offline and
     * uninitialized yields CHECK_SHOW_STATUS_WKBASE_INITIALIZING.
     */
    private fun checkCanLoad(): String {
        var res = FluytManager.CHECK_SHOW_STATUS_SUCCESS
        if (!Utils.isNetworkAvailable(wwkk.app().applicationContext)) res =
            FluytManager.CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE
        if (wwkk.initStatus() == null || wwkk.initStatus() == wwkk.WKBaseInitStatus.NONE) {
            res = FluytManager.CHECK_SHOW_STATUS_WKBASE_INITIALIZING
        }

        return res
    }

    override fun canLoadAd(): String {
        // With a backup config only the local network and init checks apply; otherwise the
        // decision is left to the fluyt manager.
        return if (hasBackupConfig()) checkCanLoad() else wwkk.fluyt().checkCanLoadWithReason()

    }


    fun setMainClass(clazz: Class<*>) {
        mMainClass = clazz
    }


    override fun onApplicationForeground(activity: Activity) {
        if (!isEnable) return
        if (mMainClass.isAssignableFrom(activity::class.java)) {
            if (mExcludeClass.contains(activity::class.java.canonicalName)
                || wwkk.material().isFluytActivity(activity)
            ) {
                wwkk.log(
                    TAG(),
                    StringFog.decrypt("") + activity::class.java.simpleName + StringFog.decrypt("")
                )
            } else {
                // The hash is recorded and the pre-page launched only if a material is cached;
                // otherwise nothing is scheduled.
                if (isCacheMaterial()) {
                    mResumeActivityHash = activity.hashCode()
                    WKBaseResumePreActivity.start(wwkk.app().applicationContext)
                } else {
                    wwkk.log(TAG(), StringFog.decrypt(""))
                }

            }
        } else {
            wwkk.log(TAG(), StringFog.decrypt("") + mMainClass.simpleName)
        }
    }


    override fun onApplicationBackground(activity: Activity) {
        if (!isEnable) return
        // A material is requested before the shown one is destroyed, and the hash is cleared
        // whatever the activity class.
        checkAndRequestMaterial()
        if (mMainClass.isAssignableFrom(activity::class.java)) {
            destroyShownMaterial()
        }
        mResumeActivityHash = 0
    }

    override fun onActivityStarted(activity: Activity) {
        // Matching by hashCode ties the show to the exact activity recorded on foreground, not
        // just its class.
        if (mResumeActivityHash == activity.hashCode()) {
            checkAndShowMaterial()
            checkAndRequestMaterial()
            mResumeActivityHash = 0
        }
    }


    fun addExcludeActivityClass(c: Class<out Activity>) {
        // Entries are compared by canonical name; adding a class twice stores it twice, and one
        // remove drops only one copy.
        mExcludeClass.add(c.canonicalName)
    }

    fun removeExcludeActivityClass(c: Class<out Activity>) {
        mExcludeClass.remove(c.canonicalName)
    }

    fun addAllExcludeActivityClasses(list: List<Class<out Activity>>?) {
        // A null or empty list adds nothing.
        if (list === null || list.isEmpty()) {
            return
        }
        var i = 0
        val size = list.size
        while (i < size) {
            addExcludeActivityClass(list[i])
            i++
        }
    }


}

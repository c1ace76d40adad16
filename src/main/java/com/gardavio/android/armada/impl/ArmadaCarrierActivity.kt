/*
 * Hosts one popup material fetched by the id passed in its intent extra, and finishes at once when
 * the manager or a supported material is missing. onCreate picks a view style and action for
 * embedded materials, or adds a strip container for strip materials, then wires close listeners
 * that record the action and finish. onResume and onPause resume or pause a strip material and may
 * report whether this activity shows in the recent tasks list. The material field is shared by all
 * of these and is notified on finish and destroy.
 */
package com.gardavio.android.armada.impl

import android.app.ActivityManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialViewStyle
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.torrevio.slice.cut.asmr.StringFog

class ArmadaCarrierActivity : BaseArmadaActivity() {

    /**
     * Set once in onCreate; stays null when the manager returns no material, and every later use
     * is null-guarded.
     */
    private var material: IPopupMaterial? = null

    /**
     * Null until the first report, then holds the recent-tasks state last reported, so only
     * changes are reported after that.
     */
    private var wasInRecentTasks: Boolean? = null
    private var resumeCount = 0
    private var pauseCount = 0
    /**
     * Counts reports sent by recordTaskVisibility across both resume and pause; reporting stops
     * once it reaches maxRecordCount.
     */
    private var recordCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_embedded_popup)

        // A missing extra yields 0, which is still passed to the manager as an id.
        val materialId = intent.getLongExtra(extraMaterialId, 0)
        val armadaManager = ArmadaInitializer.sArmada?.getArmadaManager()
        // Without a manager no material can be obtained, so the activity closes before inflating
        // any ad content.
        if (null == armadaManager) {
            //防止异常
            finish()
            return
        }

        // The cast is nullable, so a null result from the manager gives a null material rather
        // than throwing.
        @Suppress("UNCHECKED_CAST")
        val material = armadaManager.withDrawMaterial(materialId) as IPopupMaterial?
        this.material = material
        // The lock-screen flag is added before any view is attached, and only when the material
        // asks for it.
        if (null != material && material.isShownTopOnLS) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }

        val ad = findViewById<View>(R.id.ad) as RelativeLayout
        val close = findViewById<View>(R.id.close)

        // The local val lets the smart cast to IEmbeddedMaterial hold inside this branch and the
        // listener setup below.
        if (material is IEmbeddedMaterial) {

            val styleType = intent.getStringExtra(extraStyleType)
            val action: String
            // Each branch sets both the style and the action, so the action reported on close
            // always matches the chosen style.
            val style: IMaterialViewStyle = when {
                StringFog.decrypt("").equals(styleType, true) -> {
                    action = StringFog.decrypt("")
                    FullScreenPoster1Style(this)
                }
                StringFog.decrypt("").equals(styleType, true) -> {
                    action = StringFog.decrypt("")
                    FullScreenPoster2Style(this)
                }
                StringFog.decrypt("").equals(styleType, true) -> {
                    action = StringFog.decrypt("")
                    close?.visibility = View.GONE
                    FullScreenExitStyle(this)
                }
                else -> {
                    // This fallback gives FullScreen4Style only for an internal space whose style
                    // type differs from the excluded name; otherwise it uses FullScreen5Style and
                    // hides the close view.
                    if (!StringFog.decrypt("").equals(styleType, true)
                            && armadaManager.isInternalSpace(material.materialSpace)) {
                        action = StringFog.decrypt("")
                        FullScreen4Style(this)
                    } else {
                        action = StringFog.decrypt("")
                        close?.visibility = View.GONE
                        FullScreen5Style(this)
                    }
                }
            }

            // If no Armada instance exists or no view is created, nothing is added and no click
            // listeners are set, leaving only the back key to leave.
            ArmadaInitializer.sArmada?.createMaterialView(style)?.let {
                it.setMaterial(material, action)

                val view = it.getView()
                // MATCH_PARENT in both directions makes the material view fill the ad container.
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                ad.addView(view)

                //click listener
                view.findViewWithTag<View>(StringFog.decrypt(""))?.setOnClickListener(TagClickListener(this, action))
                // The safe call covers layouts without a close view; in the branches that hide it,
                // the listener is still attached.
                close?.setOnClickListener(CloseClickListener(this, action))
            }
        } else if (material is IStripMaterial) {
            // The strip gets full width and its own content height; the material fills the frame
            // through addStrip.
            val strip = FrameLayout(this)
            strip.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            ad.addView(strip)
            material.addStrip(strip)
            close?.setOnClickListener(StripCloseListener(this))
        } else {
            finish()
        }

        // Using the class simple name keeps the referrer in step if the class is renamed.
        val id = ArmadaCarrierActivity::class.java.simpleName
        tracker?.setReferrer(id)
    }

    /**
     * Marks the tracker as backgrounded, then reports the close action, with the material space
     * added only when present.
     */
    private fun recordCloseAction(action: String) {
        tracker?.markBackgrounded()
        //记录统计
        ArmadaInitializer.sDataCollect?.let {
            val report = hashMapOf<String, Any>()
            material?.materialSpace?.let {
                report[StringFog.decrypt("")] = it
            }
            report[StringFog.decrypt("")] = action
            ArmadaInitializer.sDataCollect?.recordInternalData(StringFog.decrypt(""), report)
        }
    }

    /**
     * Only strip materials are resumed or paused; other material types are left untouched.
     */
    private fun setStripActive(active: Boolean) {
        material?.let {
            if (it is IStripMaterial) {
                if (active) {
                    it.resume()
                } else {
                    it.pause()
                }
            }
        }
    }

    /**
     * Reports at most maxRecordCount times and only when a material exists; a SecurityException or
     * a null task list ends the call with no report.
     */
    private fun recordTaskVisibility(action: String, count: Int) {
        val activityManager = getSystemService(StringFog.decrypt("")) as ActivityManager?
        if (null != activityManager && recordCount < maxRecordCount && null != material) {
            var appTasks: List<ActivityManager.RecentTaskInfo>? = null
            try {
                //noinspection MissingPermission
                appTasks = activityManager.getRecentTasks(10, ActivityManager.RECENT_IGNORE_UNAVAILABLE)
            } catch (e: SecurityException) {
                e.printStackTrace()
            }

            // A failed or denied lookup leaves appTasks null, so no state is recorded and
            // wasInRecentTasks stays unchanged.
            if (null == appTasks) {
                return
            }

            // Scans the base intent of each returned task, case-insensitively, for this activity's
            // class name.
            var inRecentTasks = false
            for (task in appTasks) {
                val component = task.baseIntent?.component
                if (component != null && component.className.equals(javaClass.name, ignoreCase = true)) {
                    inRecentTasks = true
                    break
                }
            }

            ArmadaInitializer.sDataCollect?.let {
                // Builds the device and state report, sends it, and saves the state sent so the
                // next call can compare with it.
                val forceRecord = {
                    val report = hashMapOf<String, Any>()
                    //device info
                    report[StringFog.decrypt("")] = Build.VERSION.SDK_INT
                    report[StringFog.decrypt("")] = Build.MANUFACTURER
                    report[StringFog.decrypt("")] = Build.MODEL
                    report[StringFog.decrypt("")] = Build.BRAND
                    report[StringFog.decrypt("")] = Build.BOARD
                    //state
                    report[StringFog.decrypt("")] = inRecentTasks
                    report[StringFog.decrypt("")] = action
                    report[StringFog.decrypt("")] = count
                    //ad attr
                    material?.materialSpace?.let {
                        report[StringFog.decrypt("")] = it
                    }
                    ArmadaInitializer.sDataCollect?.recordInternalData(StringFog.decrypt(""), report)
                    wasInRecentTasks = inRecentTasks
                    recordCount++
                }

                // Example: resume with the activity absent from recents reports (count 1), pause
                // with it present reports (count 2), and later calls report nothing because the
                // limit of 2 is reached.
                if (null == wasInRecentTasks) {
                    forceRecord()
                } else {
                    //peek last state
                    val lastInRecentTasks = wasInRecentTasks
                    if (lastInRecentTasks != inRecentTasks) {
                        forceRecord()
                    }
                }
            }
        }
    }

    /**
     * TagClickListener and CloseClickListener behave the same, each reporting the action chosen in
     * onCreate before finishing.
     */
    private class TagClickListener(private val activity: ArmadaCarrierActivity, private val action: String) : View.OnClickListener {
        override fun onClick(v: View) {
            activity.recordCloseAction(action)
            activity.finish()
        }
    }

    private class CloseClickListener(private val activity: ArmadaCarrierActivity, private val action: String) : View.OnClickListener {
        override fun onClick(v: View) {
            activity.recordCloseAction(action)
            activity.finish()
        }
    }

    /**
     * Strip materials report a fixed action, since no style was chosen for them.
     */
    private class StripCloseListener(private val activity: ArmadaCarrierActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            activity.recordCloseAction(StringFog.decrypt(""))
            activity.finish()
        }
    }

    /**
     * The count is passed before it is incremented, so the first resume is reported with 0.
     */
    override fun onResume() {
        super.onResume()
        setStripActive(true)
        recordTaskVisibility(StringFog.decrypt(""), resumeCount)
        resumeCount++
    }

    /**
     * Pausing the strip here pairs with the resume in onResume.
     */
    override fun onPause() {
        super.onPause()
        setStripActive(false)
        recordTaskVisibility(StringFog.decrypt(""), pauseCount)
        pauseCount++
    }

    /**
     * An IllegalStateException from the default back handling is swallowed, so back never crashes
     * this screen.
     */
    override fun onBackPressed() {
        try {
            super.onBackPressed()
        } catch (e: IllegalStateException) {
            //ignore!
        }
    }

    /**
     * The material is told of the close after the activity has started finishing, for every path
     * that calls finish.
     */
    override fun finish() {
        super.finish()
        material?.onClose()
    }

    /**
     * Releases the material once the activity is destroyed, after onClose has run from finish.
     */
    override fun onDestroy() {
        super.onDestroy()
        material?.destroy()
    }

    companion object {

        /**
         * Limit shared with recordTaskVisibility through recordCount.
         */
        private var maxRecordCount = 2

        private var extraMaterialId: String = StringFog.decrypt("")
        private var extraStyleType: String = StringFog.decrypt("")

        /**
         * Exposes the extra keys so callers can build intents that onCreate reads.
         */
        fun getExtraMaterialId(): String {
            return extraMaterialId
        }

        fun getExtraStyleType(): String {
            return extraStyleType
        }
    }
}

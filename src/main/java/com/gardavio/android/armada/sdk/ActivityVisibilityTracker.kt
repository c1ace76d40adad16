/*
 * Decides, per ad material type, whether an ad may be shown, based on which activities the
 * lifecycle callbacks report as resumed and stopped. Each registered type maps to an
 * ActivityMatcher that holds class-name prefixes, and every start, resume, pause and stop event is
 * passed to all matchers, with Activity.toString() as the activity's identity. A matcher counts
 * the matching activities that are resumed and remembers the non-matching activity that was
 * resumed before a matching one. Showing is blocked while a matching activity is resumed, or while
 * that remembered activity is again the current one and has not yet stopped. Types without a
 * matcher are never blocked.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.utility.ArmadaLog
import com.torrevio.slice.cut.asmr.StringFog

/**
 * ActivityVisibilityTracker - 跟踪Activity可见性，决定是否可以在Activity上显示广告素材
 * 
 * 此类实现Application.ActivityLifecycleCallbacks来跟踪应用程序活动的可见性状态，并根据活动状态控制不同类型广告素材的显示。
 * 它针对不同类型的广告配置不同的活动匹配规则。
 * 
 */
class ActivityVisibilityTracker : Application.ActivityLifecycleCallbacks {

    /**
     * ActivityMatcher - 内部类，管理特定广告类型的活动状态跟踪
     * 
     * 负责检测活动状态变化，决定在给定活动上下文中是否可以显示广告。
     */
    private class ActivityMatcher(
        private val tag: String,
        private val activityNames: Set<String>
    ) {
        /** 当前visible的Activity */
        private var currentActivity: String? = null

        /** 匹配的Activity resume时记录的上一个非匹配Activity，stop后清除 */
        private var lastActivity: String? = null

        /** 当前处于resume状态的符合 [activityNames] 的Activity数量 */
        private var activeCount: Int = 0

        /** 最近一次resume的非匹配Activity */
        private var pendingActivity: String? = null

        /**
         * 检查Activity名称是否匹配此原始的配置
         * 
         * @param activity 要检查的Activity名称
         * @return 如果Activity匹配配置的模式，则返回true
         */
        private fun matchesActivity(activity: String): Boolean {
            // Prefix match: a pattern matches every name that starts with it, and an empty pattern
            // set matches nothing.
            return activityNames.any { activity.startsWith(it) }
        }

        /**
         * 对Activity的onResume回调，更新活动状态
         * 
         * @param activity 触发事件的Activity名称
         */
        fun onResumed(activity: String) {
            // Set on every resume, matching or not, so canShow compares against whichever activity
            // was resumed last.
            currentActivity = activity
            if (matchesActivity(activity)) {
                // No upper bound; each resume of a matching activity adds one, and onPaused takes
                // it back.
                activeCount++
                if (pendingActivity != null) {
                    // pendingActivity is not cleared here, so it stays the last non-matching
                    // activity across several matching resumes.
                    lastActivity = pendingActivity
                    if (ArmadaManager.sDebugMode) {
                        ArmadaLog.instance.info(tag + StringFog.decrypt("") + lastActivity)
                    }
                } else {
                    // No non-matching activity has been resumed yet, so nothing is remembered to
                    // block on later.
                    lastActivity = null
                    if (ArmadaManager.sDebugMode) {
                        ArmadaLog.instance.info(tag + StringFog.decrypt(""))
                    }
                }
            } else {
                // Remembered so that a later matching resume can record it as lastActivity.
                pendingActivity = activity
            }
        }

        /**
         * 对Activity的onPause回调，处理不活动状态
         * 
         * @param activity 触发事件的Activity
         */
        fun onPaused(activity: String) {
            // Cleared only if the paused activity is still the one recorded, so a newer resume's
            // value is not wiped.
            if (activity == currentActivity) {
                currentActivity = null
            }
            if (matchesActivity(activity)) {
                // The count can drop below zero if a pause arrives without a matching resume;
                // canShow and isActive only compare against zero, so a negative count behaves like
                // zero.
                activeCount--
                if (ArmadaManager.sDebugMode) {
                    ArmadaLog.instance.info(tag + StringFog.decrypt(""))
                }
            }
        }

        /**
         * 对Activity的onStop回调，更新待处理的Activity状态
         * 
         * @param activity 触发事件的Activity
         */
        fun onStopped(activity: String) {
            // Example: A resumes (pending=A), then matching X resumes (count 1, last=A), then X
            // pauses (count 0) and A resumes (current=A). canShow is false until A stops with the
            // count at 0, which clears lastActivity here.
            if (lastActivity != null
                && lastActivity == activity
                && activeCount <= 0
            ) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLog.instance.info(
                        lastActivity + StringFog.decrypt("") + tag + StringFog.decrypt("")
                    )
                }
                lastActivity = null
            }
        }

        /**
         * 对Activity的onStart回调
         * 
         * @param activity 触发事件的Activity
         */
        @Suppress("UNUSED_PARAMETER")
        fun onStarted(activity: String) {
        }

        /**
         * 根据当前活动状态检查是否允许显示广告
         * 
         * @return 如果应该显示广告，则返回true
         */
        fun canShow(): Boolean =
            activeCount <= 0 && !(lastActivity != null && lastActivity.equals(currentActivity, true))

        /**
         * 检查此类型的广告是否处于活动状态
         * 
         * @return 如果有此类型的活动广告，则返回true
         */
        fun isActive(): Boolean {
            // True while at least one matching resume has not yet been balanced by a pause.
            return activeCount > 0
        }
    }

    /**
     * Keyed by MaterialType constant; several keys can share one matcher, and values() then yields
     * that matcher once per key.
     */
    private val trackers: HashMap<Int, ActivityMatcher> = hashMapOf()

    /**
     * ActivityMatcher列表，定义了不同广告类型的活动模式
     * 
     * 每个广告类型都关联到Activity类名模式，这些模式决定了广告可以在哪些上下文中显示
     */
    init {
        // Each matcher gets its own prefix set and a tag that is only used in debug log messages.
        val set1 = HashSet<String>()
        set1.add(StringFog.decrypt(""))
        val admobActivity = ActivityMatcher(StringFog.decrypt(""), set1)

        // The same matcher is stored under both ad types, so it receives every lifecycle event
        // twice. Its count moves by two per matching activity but stays balanced, so the
        // comparisons against zero are unaffected.
        trackers[MaterialType.TYPE_ADMOB_POPUP] = admobActivity
        trackers[MaterialType.TYPE_ADMOB_REWARDED] = admobActivity

        val set2 = HashSet<String>()
        set2.add(StringFog.decrypt(""))
        val facebookActivity = ActivityMatcher(StringFog.decrypt(""), set2)
        trackers[MaterialType.TYPE_FACEBOOK_POPUP] = facebookActivity

        // This matcher treats any of three prefixes as a matching activity.
        val set3 = HashSet<String>()
        set3.add(StringFog.decrypt(""))
        set3.add(StringFog.decrypt(""))
        set3.add(StringFog.decrypt(""))
        val cmsActivity = ActivityMatcher(StringFog.decrypt(""), set3)
        trackers[MaterialType.TYPE_CMS_INTERSTITIAL] = cmsActivity
    }

    /**
     * Creation, state saving and destruction do not affect visibility, so these callbacks are left
     * empty.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        // Forwarded for symmetry only; ActivityMatcher.onStarted does nothing.
        trackers.values.forEach { it.onStarted(activity.toString()) }
    }

    override fun onActivityResumed(activity: Activity) {
        // toString() must give the same string for one activity across callbacks, because matchers
        // compare names for equality.
        trackers.values.forEach { it.onResumed(activity.toString()) }
    }

    override fun onActivityPaused(activity: Activity) {
        trackers.values.forEach { it.onPaused(activity.toString()) }
    }

    override fun onActivityStopped(activity: Activity) {
        trackers.values.forEach { it.onStopped(activity.toString()) }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }



    /**
     * 检查特定广告类型是否被允许显示
     * 
     * @param type 广告类型标识符
     * @return 如果广告可以在当前活动上下文中显示，则返回true
     */
    fun isShowAllowed(type: Int): Boolean {
        // Looks up the matcher registered for this type; a type with no entry is never blocked.
        val tracker = trackers[type]
        if (tracker != null) {
            return tracker.canShow()
        }
        // 未注册的类型不做限制
        return true
    }

    /**
     * 检查是否有任何广告当前处于活动状态
     * 
     * @return 如果任何广告处于活动状态，则返回true
     */
    fun hasActiveTrackers(): Boolean {
        // True if any matcher has a matching activity resumed, whatever its ad type.
        return trackers.values.any { it.isActive() }
    }
}

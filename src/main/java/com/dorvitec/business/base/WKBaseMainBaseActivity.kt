/*
 * Base class for the main screen. onCreate assigns the exit material and records the creation
 * time. The first onResume shows the enter material once, unless enter-skip reports it already
 * showed it. Every onResume requests exit material after a delay when none is cached. On back
 * press, the exit is recorded and, when allowed, WKBaseExitProgressActivity starts before the
 * normal back handling. Touch events are passed to AntiCheatHelper.
 */
package com.dorvitec.business.base

import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.atc.AntiCheatHelper
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.func.material.exit.WKBaseExitProgressActivity
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.wwkk

/**
 * 主界面
 */

abstract class WKBaseMainBaseActivity : WKBaseActivity() {

    /**
     * Cleared on the first onResume, so the enter material is tried at most once per activity
     * instance.
     */
    private var mNeedEnterMaterial = true
    /**
     * elapsedRealtime at creation. showExitMaterial sends the time since then with the exit
     * material.
     */
    private var mCreateTime: Long = 0

    open fun isAutoShowEnterMaterial(): Boolean {
        return true
    }

    open fun isAutoShowExitMaterial(): Boolean {
        return true
    }

    /**
     * 是否需要退出素材
     */
    abstract fun isExitMaterialEnable(): Boolean

    /**
     * 是否需要开屏素材（优化）
     */
    abstract fun isEnterMaterialEnable(): Boolean

    override fun onBackPressed() {
        wwkk.dp().record(DPConst.APP_EXIT)
        if (isExitMaterialEnable() && isAutoShowExitMaterial()) {
            showExitMaterial()
        }
        // super.onBackPressed runs even after the exit activity has started, so the normal back
        // handling still happens.
        super.onBackPressed()
    }

    /**
     * 显示退出素材，返回是否成功显示素材，注意如果素材退出，尽量不要动画跳转，否则会卡
     */
    fun showExitMaterial(): Boolean {
        val costTime = SystemClock.elapsedRealtime() - mCreateTime
        val map = HashMap<String, Any>()
        map[StringFog.decrypt("")] = costTime
        wwkk.material().exit().setDpMap(map)
        val isCacheMaterial =
            wwkk.material().exit().isCacheMaterial()
        val canLoadAd =
            wwkk.material().exit().canLoadAd()
        // Showing needs both a cached material and a canLoadAd status equal to
        // CHECK_SHOW_STATUS_SUCCESS. Otherwise it only records a feature view or should-show
        // event.
        val bCanShow = isCacheMaterial &&
            (FluytManager.CHECK_SHOW_STATUS_SUCCESS == canLoadAd)
        if (bCanShow) {
            WKBaseExitProgressActivity.start(this)
        } else {
            wwkk.material().exit()
                .recordFeaturePvOrShouldShow()
        }
        return bCanShow
    }

    @Deprecated("")
    protected open fun exitMaterial(): AccountConfig.MaterialBean? {
        return wwkk.account().material?.exit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isExitMaterialEnable()) {
            val material = exitMaterial()
            wwkk.material().exit().setMaterial(material)
        }
        mCreateTime = SystemClock.elapsedRealtime()
    }

    fun showEnterMaterial() {
        if (isEnterMaterialEnable()) {
            wwkk.material().enter().setCloseListener(OnMaterialCloseListener {
                enterMaterialClose()
            })
            wwkk.material().enter().setClickListener(OnMaterialClickListener {
                enterMaterialClick()
            })
            wwkk.material().enter().setShowCallback(object : AbstractWKBaseMaterial.SimpleCallback {
                override fun onSuccess() {
                    enterMaterialShowSuccess()
                }

                override fun onFail() {
                    enterMaterialShowFail()
                }
            })
            wwkk.material().enter().checkAndShowMaterial()
        }
    }

    open fun enterMaterialClose() {

    }

    open fun enterMaterialClick() {

    }

    open fun enterMaterialShowSuccess() {

    }

    open fun enterMaterialShowFail() {

    }

    override fun onResume() {
        super.onResume()
        if (mNeedEnterMaterial) {
            mNeedEnterMaterial = false
            val isShowSkipMaterialEnterMaterial =
                !((wwkk.material().enterSkip().isEnable())
                    && wwkk.material().enterSkip().isShownEnterMaterial())

            // 显示开屏素材(优化)
            if (isAutoShowEnterMaterial() && isShowSkipMaterialEnterMaterial) {
                showEnterMaterial()
            }
        }
        // 需要显示退出素材且没有缓存时开始重新加载
        if (isExitMaterialEnable() &&
            !wwkk.material().exit().isCacheMaterial()) {
            wwkk.material().exit()
                .checkAndRequestDelay(exitMaterialDelayLoadtime())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isEnterMaterialEnable()) {
            // Clears the three listeners set in showEnterMaterial and destroys any shown material,
            // so no callback reaches this activity after destroy.
            wwkk.material().enter().setShowCallback(null)
            wwkk.material().enter().setClickListener(null)
            wwkk.material().enter().setCloseListener(null)
            wwkk.material().enter().destroyShownMaterial()
        }
    }

    /**
     * 退出页面素材加载的间隔时间
     */
    protected open fun exitMaterialDelayLoadtime(): Int {
        return 3000
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        AntiCheatHelper.get()?.collectMainPageInfo(ev)
        // An IllegalArgumentException from the view tree is swallowed, and the event is reported
        // as not handled.
        return try {
            super.dispatchTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            false
        }
    }
}

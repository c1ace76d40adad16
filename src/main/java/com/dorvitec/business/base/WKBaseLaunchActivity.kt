/*
 * Runs the splash screen: when enter material is enabled it posts a maximum-wait timeout and a
 * minimum-wait timer, then requests the material right away if a backup config exists, or once the
 * token callback succeeds. The request callbacks, the two timers and the enter-skip finish
 * listener all end in dispatchStartEvent, which reads the shared flags isTimeOut, isOverMinTime,
 * mLoadResult, isOverDisableMinTime and mIsPaused to choose one subclass hook. With the defaults
 * (5000 and 2000 ms), a success at 1200 ms waits for the 2000 ms timer, while no result by 5000 ms
 * ends in the fail hook. When the conflict fix is required, the enter-material hooks are
 * suppressed and only onEnterSkipFinish reaches the subclass.
 */
package com.dorvitec.business.base

import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import com.android.fluyt.sdk.Fluyt
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.func.fluyt.WKBaseFluytAssist
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.func.material.enter.EnterMaterialTracker
import com.dorvitec.business.func.material.enterskip.OnFinishListener
import com.dorvitec.business.func.material.enterskip.SplashCounterMaterial
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.wwkk

/*
 * 注意：开屏Activity需要继承作为当前项目的开屏管理Activity
 */
abstract class WKBaseLaunchActivity : WKBaseActivity() {

  companion object {
    var RESULT_NONE = -1
      private set
    private val RESULT_REQUEST_SUCCESS = 0
    private val RESULT_REQUEST_FAIL = 1
  }

  /**
   * Set by mTimeOutRunnable. From then on the request callbacks neither record timing nor
   * dispatch.
   */
  private var isTimeOut = false
  /**
   * Set once minLoadTime has passed. A result that arrives earlier is only stored, and dispatch
   * waits for mMinTimeOutRunnable.
   */
  private var isOverMinTime = false
  /**
   * elapsedRealtime at the start of the request, used by recordMaterialSplashTime to measure how
   * long loading took.
   */
  private var mMaterialRequestTime: Long = 0
  //判断是否禁用开屏页广告的显示时间
  private var isOverDisableMinTime = false
  //开屏跳过广告是否能正常返回结果
  private var mIsEnterSkipFinish = false
  //是否处于暂停状态
  private var mIsPaused = false

  /**
   * All timers run through this one Handler, so onDestroy can cancel every pending runnable with a
   * single call.
   */
  private val mHandler = Handler()

  /**
   * Stays RESULT_NONE until the request callback answers. mMinTimeOutRunnable dispatches only on a
   * success or fail value.
   */
  private var mLoadResult = RESULT_NONE

  /**
   * 判断是否需要修复开屏广告和开屏跳过广告的界面监听方式冲突的问题
   */
  private fun isRequireFixEnterConflict(): Boolean {
    //当 是否需要修复开屏广告和开屏跳过广告的界面监听方式冲突 && 开屏跳过广告素材能用
    return wwkk.material().enterSkip().isEnable() && wwkk.material().isFixEnterConflict()

  }

  /**
   * 开屏跳过广告素材
   */
  open fun getEnterSkipMateril(): AccountConfig.MaterialBean? {
    return wwkk.account().material?.enterskip
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The launch time is stored before any branch, so it is recorded whether or not enter material
    // is enabled.
    EnterMaterialTracker.extraData[StringFog.decrypt("")] =
      System.currentTimeMillis()

    // 开屏素材
    if (isEnterMaterialMaterialEnable()) {
      // 设置以毫秒为单位的最大持续时间
      if (maxLoadTime() != -1L) {
        EnterMaterialTracker.extraData[StringFog.decrypt("")] =
          System.currentTimeMillis()
        // A maxLoadTime of -1 disables the timeout, so only the request result can end the wait.
        mHandler.postDelayed(mTimeOutRunnable, maxLoadTime())
      }
      // 最短的加载保护时间
      mHandler.postDelayed(mMinTimeOutRunnable, minLoadTime())

      // Without a backup config, the request waits until TokenProvider reports a valid token
      // through mTokenValidCallBack.
      val hasBackup = Fluyt.getArmadaManager()
        .hasBackupMaterialConfig(wwkk.material().enter().getMaterial()!!.davinciId)

      if (hasBackup) {
        requestEnterMaterial()
      } else {
        TokenProvider.tokenVaildAction(mTokenValidCallBack)
      }
    } else {
      // With enter material disabled, the screen still waits minLoadTime before
      // mEnterDisableMinTimeOutRunnable fires the disable hook.
      mHandler.postDelayed(mEnterDisableMinTimeOutRunnable, minLoadTime())
    }

    // 初始化开屏跳过广告参数
    //是否可用
    wwkk.material().enterSkip().setEnable(isEnterSkipMaterialEnable())
    //是否修复界面回调冲突
    wwkk.material().setFixEnterConflict(isFixEnterConflict())
    if (wwkk.material().enterSkip().isEnable()) {
      // The finish listener is ignored while paused. This keeps the skip view from moving on while
      // the activity is in the background.
      SplashCounterMaterial.INSTANCE.init(this, object : OnFinishListener {
        override fun onFinish() {
          if (!mIsPaused) {
            mIsEnterSkipFinish = true
            dispatchStartEvent()
          }
        }
      })
      val materialBean = getEnterSkipMateril()
      if (materialBean != null) {
        SplashCounterMaterial.INSTANCE.setAdSpace(materialBean.davinciId)
      }
      // The enter-skip view replaces the content view, but only when enter-skip is enabled.
      setContentView(SplashCounterMaterial.INSTANCE.getView())
    }

  }

  private fun requestEnterMaterial() {
    mMaterialRequestTime = SystemClock.elapsedRealtime()
    // getEnterMaterial returns null by default, so the material source is whatever the subclass
    // overrides it to return.
    wwkk.material().enter().setMaterial(getEnterMaterial())
    wwkk.material().enter().setRequestCallback(
      object :
        AbstractWKBaseMaterial.SimpleCallback {
        override fun onSuccess() {
          mLoadResult = RESULT_REQUEST_SUCCESS
          // The same steps run on success and on failure. Only the stored mLoadResult and the
          // recorded label differ.
          if (!isTimeOut) {
            recordMaterialSplashTime(StringFog.decrypt(""))
          }
          // If the minimum time has already passed, the result dispatches at once and the pending
          // timeout is cancelled so it cannot fire a second dispatch.
          if (isOverMinTime && !isTimeOut) {
            mHandler.removeCallbacks(mTimeOutRunnable)
            dispatchStartEvent()
          }
        }

        override fun onFail() {
          mLoadResult = RESULT_REQUEST_FAIL
          if (!isTimeOut) {
            recordMaterialSplashTime(StringFog.decrypt(""))
          }
          if (isOverMinTime && !isTimeOut) {
            mHandler.removeCallbacks(mTimeOutRunnable)
            dispatchStartEvent()
          }
        }

      }
    )
    wwkk.material().enter().checkAndRequestMaterial()
  }

  private fun recordMaterialSplashTime(value: String) {
    // The map holds the elapsed milliseconds since requestEnterMaterial together with the outcome
    // label passed in.
    val map =
      hashMapOf<String, Any>()
    map[StringFog.decrypt("")] =
      SystemClock.elapsedRealtime() - mMaterialRequestTime
    map[StringFog.decrypt("")] = value
    wwkk.dp().record(DPConst.MATERIAL_SPLASH_TIME, map.toMutableMap())
  }

  /**
   * 首次开屏页加载的最大等待时间
   */
  open fun maxLoadTime(): Long {
    return 5000
  }

  /**
   * 加载开屏页后进入主页面的最短间隔
   */
  open fun minLoadTime(): Long {
    return 2000
  }

  /**
   * 是否需要开屏素材，以及开屏素材job是否正常
   */
  abstract fun isEnterMaterialMaterialEnable(): Boolean

  /**
   * 是否需要开屏跳过素材
   */
  abstract fun isEnterSkipMaterialEnable(): Boolean

  /**
   * 是否需要修复开屏广告和开屏跳过广告的界面监听方式冲突
   */
  open fun isFixEnterConflict(): Boolean {
    return true
  }

  /**
   * 开屏素材
   */
  @Deprecated("")
  open fun getEnterMaterial(): AccountConfig.MaterialBean? {
    return null
  }

  override fun onResume() {
    super.onResume()
    // The first onResume returns here because mIsPaused starts false. Only a resume that follows
    // onPause re-arms the timers below.
    if (mIsPaused) {
      mIsPaused = false
    } else {
      return
    }
    //开屏跳过广告
    if (!isEnterSkipMaterialEnable() || !isRequireFixEnterConflict()) {
      // Skip enabled without the conflict fix: the skip callback is re-posted and the enter timers
      // below are re-armed too.
      if (isEnterSkipMaterialEnable() && !isRequireFixEnterConflict()) {
        mHandler.removeCallbacks(mEnterSkipResumeRunnable)
        mHandler.postDelayed(mEnterSkipResumeRunnable, 1000)
      }
    } else {
      // Skip enabled with the conflict fix: only the skip callback is re-posted, and the enter
      // timers are left alone.
      mHandler.removeCallbacks(mEnterSkipResumeRunnable)
      mHandler.postDelayed(mEnterSkipResumeRunnable, 1000)
      return
    }
    //开屏广告
    if (!isEnterMaterialMaterialEnable()) {
      isOverDisableMinTime = false
      mHandler.removeCallbacks(mEnterDisableMinTimeOutRunnable)
      mHandler.postDelayed(mEnterDisableMinTimeOutRunnable, 1000)
    } else {
      // Both timers are re-posted at 1000 ms. mLoadResult is not reset, so a stored result
      // dispatches through the min timer, which was posted first. Otherwise the timeout ends in
      // the fail hook.
      isTimeOut = false
      isOverMinTime = false
      mHandler.removeCallbacks(mMinTimeOutRunnable)
      mHandler.postDelayed(mMinTimeOutRunnable, 1000)
      mHandler.removeCallbacks(mTimeOutRunnable)
      mHandler.postDelayed(mTimeOutRunnable, 1000)
    }

  }

  /**
   * 调度启动事件
   */
  private fun dispatchStartEvent() {
    if (mIsPaused) {
      return
    }
    // onEnterSkipFinish runs before the enter-material branch, and both can run in the same
    // dispatch.
    if (mIsEnterSkipFinish) {
      onEnterSkipFinish()
    }
    //开屏素材没有超时且返回结果请求成功
    when {
      // Branch order matters: a stored result that has passed the minimum time wins over
      // isTimeOut. A timeout with no result goes to the fail hook.
      isOverMinTime && mLoadResult == RESULT_REQUEST_SUCCESS -> {
        callEnterMaterialRequestSuccess()
      }
      //开屏素材没有超时且返回结果请求失败
      isOverMinTime && mLoadResult == RESULT_REQUEST_FAIL -> {
        callEnterMaterialRequestFail()
      }
      //开屏素材超时
      isTimeOut -> {
        callEnterMaterialRequestFail()
      }
      //开屏素材禁用最小时间到
      isOverDisableMinTime -> {
        callEnterMaterialDisableMinTimeout()
      }
    }
  }

  override fun onPause() {
    super.onPause()
    mIsPaused = true
  }

  override fun onDestroy() {
    super.onDestroy()
    // Passing null removes every pending runnable and message on mHandler, so no timer fires after
    // destroy.
    mHandler.removeCallbacksAndMessages(null)
    if (isEnterMaterialMaterialEnable()) {
      wwkk.material().enter().setRequestCallback(null)
    }
    // The token action was registered only when no backup config existed, so it is removed only in
    // that case.
    if (!wwkk.material().enter().hasBackupConfig()) {
      TokenProvider.removeTokenValidAction(mTokenValidCallBack)
    }

    if (wwkk.material().enterSkip().isEnable()) {
      wwkk.material().enterSkip().setOnFinishListener(null)

      wwkk.material().enterSkip().cacheMaterial()

    }

  }

  /**
   * 开屏素材没有超时且返回结果请求成功
   */
  private fun callEnterMaterialRequestSuccess() {
    // While the conflict fix is required, this returns before the subclass hook. The three call*
    // wrappers share this guard.
    if (isRequireFixEnterConflict()) {
      return
    }
    enterMaterialRequestSuccess()
  }

  /**
   * 开屏素材没有超时且返回结果请求失败
   */
  private fun callEnterMaterialRequestFail() {
    if (isRequireFixEnterConflict()) {
      return
    }
    enterMaterialRequestFail()
  }

  /**
   * 开屏素材禁用，直接跳转到下一界面
   */
  private fun callEnterMaterialDisableMinTimeout() {
    if (isRequireFixEnterConflict()) {
      return
    }
    enterMaterialDisableMinTimeOut()
  }

  /**
   * 开屏素材没有超时且返回结果请求成功
   */
  open fun enterMaterialRequestSuccess() {}

  /**
   * 开屏素材没有超时且返回结果请求失败
   */
  open fun enterMaterialRequestFail() {

  }

  /**
   * 开屏素材禁用，直接跳转到下一界面
   */
  open fun enterMaterialDisableMinTimeOut() {
  }

  /**
   * 开屏跳过广告的回调方法,若没有特殊处理，不需要覆写方法
   */
  open fun onEnterSkipFinish() {

  }

  /**
   * Posted by onResume after a pause. It ends the enter-skip phase without the listener from
   * onCreate.
   */
  private val mEnterSkipResumeRunnable = object : Runnable {
    override fun run() {
      if (mIsPaused) {
        return
      }
      onEnterSkipFinish()
    }

  }
  private val mEnterDisableMinTimeOutRunnable = object : Runnable {
    override fun run() {
      isOverDisableMinTime = true
      // 检查是否能够关闭开屏广告并启动主页面
      dispatchStartEvent()
    }
  }

  private val mTokenValidCallBack = object :
    TokenProvider.TokenVaildActionCallBack {
    override fun onSuccess() {
      requestEnterMaterial()
    }
  }
  private val mTimeOutRunnable = object : Runnable {
    override fun run() {
      // The request callback is cleared after the timeout, so a late result can no longer change
      // mLoadResult or dispatch again.
      isTimeOut = true
      recordMaterialSplashTime(StringFog.decrypt(""))
      wwkk.material().enter().setRequestCallback(null)
      dispatchStartEvent()
      EnterMaterialTracker.timeout = true
      // The tracker data is written here only if it was not already sent and WKBaseFluytAssist
      // reports optional usage as enabled.
      if (EnterMaterialTracker.sent == false &&
        WKBaseFluytAssist().optionalUsageEnabled()
      ) {
        wwkk.dp().recordNoFireBase(
          EnterMaterialTracker.dataPath,
          EnterMaterialTracker.toDataMap()
        )
      }
    }
  }
  private val mMinTimeOutRunnable = object : Runnable {
    override fun run() {
      isOverMinTime = true
      // If no result has arrived yet, this only sets the flag. The later callback or the timeout
      // will then dispatch.
      if (mLoadResult == RESULT_REQUEST_SUCCESS) {
        mHandler.removeCallbacks(mTimeOutRunnable)
        // 检查是否能够关闭开屏广告并启动主页面
        dispatchStartEvent()
      } else if (mLoadResult == RESULT_REQUEST_FAIL) {
        mHandler.removeCallbacks(mTimeOutRunnable)
        // 检查是否能够关闭开屏广告并启动主页面
        dispatchStartEvent()
      }
    }

  }

}

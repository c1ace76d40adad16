/*
 * Shows a skip-enabled splash item with a countdown, as a single instance that observes one
 * activity's lifecycle. init stores the finish listener and registers the instance on the
 * activity. On create, the countdown length for the space is fetched in the background and saved
 * to preferences. getView inflates the view and requests an embedded material, and a successful
 * load reads that saved length back. Resume starts a one-second timer, and pause cancels it. The
 * finish listener is called when the count reaches zero, on skip, on material click or close, or
 * when the activity starts again after a material was shown.
 */
package com.dorvitec.business.func.material.enterskip

import android.os.AsyncTask
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.R
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.fluyt.WKBaseMaterialViewCompat
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONException

class SplashCounterMaterial private constructor() :
        LifecycleObserver {
    private var mOnFinishListener: OnFinishListener? = null

    /**
     * Volatile because the timer thread and the main thread both read it, and the material
     * callback can reset it while a countdown runs.
     */
    @Volatile
    var mCurrentTime: Int = DEFAULT_MATERIAL_LOAD_TIME
    private val mTimer: Timer = Timer()

    private var mTimerTask: TimerTask? = null
    private var enterSkipDavinciId: Int = 0
    private var isEnable: Boolean = false
    private var isShownEnterMaterial = false

    fun isEnable() = isEnable

    fun setEnable(enable: Boolean) {
        isEnable = enable
    }

    fun isShownEnterMaterial() = isShownEnterMaterial
    private var mLifecycle: Lifecycle? = null
    private var mIsStart = false

    /**
     * Resets the per-display state, so a new getView call starts with the default count and counts
     * the activity's next ON_START as its first.
     */
    private fun initData() {
        mCurrentTime = DEFAULT_MATERIAL_LOAD_TIME
        mTimerTask = LTimerTask()

        isShownEnterMaterial = false
        mIsStart = false
    }

    private fun startToNext() {
        mOnFinishListener?.onFinish()
    }

    /**
     * A TimerTask cannot be scheduled again once cancelled, and cancelTask nulls the field, so
     * each resume after a pause builds a new task. The first tick comes one second after
     * scheduling.
     */
    private fun startCountDown() {
        if (mTimerTask == null) {
            mTimerTask = LTimerTask()
        }
        mTimer.schedule(mTimerTask, 1000L, 1000L)
    }

    fun cancelTask() {
        mTimerTask?.let {
            it.cancel()
            mTimerTask = null
        }
    }

    private var mRoot: View? = null
    private var mLaunchTimer: TextView? = null
    private var mFluytView: WKBaseMaterialViewCompat? = null
    private var mVanishContainer: View? = null

    fun getView(): View? {
        initData()
        initView()
        return mRoot
    }

    /**
     * sInstance is set by INSTANCE's initializer when the companion loads, so it is non-null once
     * any instance exists.
     */
    fun init(activity: AppCompatActivity, listener: OnFinishListener) {
        sInstance!!.setOnFinishListener(listener)
        mLifecycle = activity.lifecycle
        mLifecycle!!.addObserver(sInstance!!)
    }

    fun onTimerTrigger() {
        startToNext()
    }

    /**
     * 初始化view
     */
    private fun initView() {
        mCurrentTime = DEFAULT_MATERIAL_LOAD_TIME
        mRoot = LayoutInflater.from(wwkk.app()).inflate(R.layout.item_enterskip, null)
        mLaunchTimer = mRoot!!.findViewById<TextView>(R.id.tv_launch_timer)
        mLaunchTimer!!.text = String.format(Locale.getDefault(), StringFog.decrypt(""), mCurrentTime)
        mLaunchTimer!!.visibility = if (isCountDown()) View.VISIBLE else View.GONE
        mFluytView = mRoot!!.findViewById<WKBaseMaterialViewCompat>(R.id.av_launch_ad_container)
        mVanishContainer = mRoot!!.findViewById<View>(R.id.tv_aut_vanish_container)


        // Integer math keeps a 360:480 ratio, multiplied before dividing; a 1080px wide screen
        // gives a minimum height of 1080*480/360 = 1440.
        mRoot!!.findViewById<View>(R.id.rl_ad_container)!!.minimumHeight =
                (wwkk.app().resources.displayMetrics.widthPixels * 480) / 360

        mRoot!!.findViewById<View>(R.id.btn_launch_skip)!!.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        startToNext()
                        wwkk.dp().record(DPConst.ENTER_SKIP_CLICK_SKIP)
                    }
                })

        // One id is made per view from the token, a separator and the current time, and is shared
        // by the should-show and shown records so both refer to the same request.
        val requestId = Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())

        val space = enterSkipDavinciId
        wwkk.dp().recordADFeaturePv(space)
        // With no network or no finished SDK init, no material is requested; the countdown still
        // runs on resume and finishes on its own.
        if (checkCanLoad()) {
            wwkk.dp().recordADShouldShow(space, requestId)
            wwkk.fluyt().fetchEmbeddedMaterialByNet(space, object : FluytManager.OnEmbeddedMaterialFetchCallback {
                override fun onSuccess(material: IEmbeddedMaterial) {
                    // mRoot is cleared on destroy, so a result that arrives after the activity is
                    // gone is dropped.
                    if (mRoot == null) {
                        return
                    }
                    // Replaces the running count with the saved config value, or 3 if nothing is
                    // saved yet; the next tick counts down from there.
                    mCurrentTime = SharePreUtils.getInstance().getInt(KEY_COUNTDOWN, DEFAULT_SPLASH_TIME)
                    mVanishContainer!!.visibility = View.VISIBLE
                    mLaunchTimer!!.text = String.format(Locale.getDefault(), StringFog.decrypt(""), mCurrentTime)
                    val onMaterialClickListener = object : OnMaterialClickListener {
                        override fun onMaterialClick() {
                            cancelTask()
                            startToNext()
                        }
                    }

                    val onMaterialCloseListener = object : OnMaterialCloseListener {
                        override fun onMaterialClose() {
                            cancelTask()
                            startToNext()
                        }
                    }
                    material.setOnMaterialClickListener(onMaterialClickListener)
                    material.setOnMaterialCloseListener(onMaterialCloseListener)
                    mFluytView!!.registerCustomMaterialView(EnterSkipTemplate(), material)
                    wwkk.dp().recordADShown(space, requestId)
                    isShownEnterMaterial = true
                }

                override fun onFailed() {

                }
            })
        }
    }

    /**
     * 更新配置文件
     */
    private fun processFunctionConfig() {
        // Runs on a single-thread executor, so overlapping requests are handled one after another.
        UpdateConfigTask(enterSkipDavinciId).executeOnExecutor(sExecutorService)
    }

    /**
     * Loading needs a network connection and an initialized SDK.
     */
    private fun checkCanLoad(): Boolean {
        val isNetworkAvailable = Utils.isNetworkAvailable(wwkk.app().applicationContext)
        val isinited = wwkk.initStatus() != null && wwkk.initStatus() != wwkk.WKBaseInitStatus.NONE
        return isinited && isNetworkAvailable
    }

    fun setAdSpace(id: Int) {
        enterSkipDavinciId = id
    }

    fun setOnFinishListener(listener: OnFinishListener?) {
        mOnFinishListener = listener
    }

    private inner class UpdateConfigTask(private val mAdSpace: Int) :
            AsyncTask<Any, Any, Int?>() {
        override fun onPostExecute(result: Int?) {
            // onPostExecute runs on the main thread. doInBackground always returns a number,
            // falling back to 3, so the saved value is never empty.
            SharePreUtils.getInstance().putInt(KEY_COUNTDOWN, result!!)
            wwkk.log(StringFog.decrypt("") + result)
        }

        /**
         * Reads the first object of the config JSON array and parses one of its fields as an int.
         * A space of zero or less, a missing manager, empty or invalid JSON, an empty array, or a
         * non-numeric field all end at the fallback of 3.
         */
        override fun doInBackground(vararg params: Any?): Int? {
            if (this.mAdSpace > 0 && wwkk.fluyt().armadaManager != null) {
                val config = wwkk.fluyt().armadaManager.updateFunctionConfig(enterSkipDavinciId)
                if (config != null && !TextUtils.isEmpty(config.functionConfig)) {
                    try {
                        val dataList = JSONArray(config.functionConfig)
                        if (dataList.length() > 0) {
                            val item = dataList.getJSONObject(0)
                            val countdown = item.optString(StringFog.decrypt(""))
                            if (!TextUtils.isEmpty(countdown)) {
                                try {
                                    return Integer.parseInt(countdown)
                                } catch (e: NumberFormatException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }
            return 3
        }
    }

    /**
     * run executes on the Timer's own thread and posts the work to the label's UI thread. If the
     * label is null, that tick is skipped.
     */
    inner class LTimerTask : TimerTask() {
        override fun run() {
            mLaunchTimer?.post {
                wwkk.log(StringFog.decrypt(""), mCurrentTime.toString() + StringFog.decrypt(""))

                // With a count of 3, the ticks at 1s, 2s and 3s show 2, 1 and 0, and the third
                // tick calls finish and cancels the task.
                if (mCurrentTime > 0 && mLaunchTimer != null) {
                    mLaunchTimer?.text =
                            String.format(Locale.getDefault(), StringFog.decrypt(""), --mCurrentTime)
                }
                if (mCurrentTime <= 0) {
                    onTimerTrigger()
                    cancelTask()
                }
            }
        }
    }

    companion object {
        var KEY_COUNTDOWN = StringFog.decrypt("")
        var DEFAULT_SPLASH_TIME = 3
        private var DEFAULT_MATERIAL_LOAD_TIME = 3

        private val sExecutorService = Executors.newSingleThreadExecutor()
        @Volatile
        private var sInstance: SplashCounterMaterial? = null
        /**
         * The initializer runs once, when the companion loads. The double check also stores the
         * instance in sInstance for the code that reads it.
         */
        val INSTANCE: SplashCounterMaterial = sInstance ?: synchronized(this) {
            sInstance ?: SplashCounterMaterial().also { sInstance = it }
        }
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onActivityCreate() {
        processFunctionConfig()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onActivityResume() {
        if (checkCanShowMaterial()) {
            startCountDown()
        }
    }

    /**
     * The first ON_START only sets the flag. A later start, after a material was shown, means the
     * user came back from it, so the splash finishes instead of resuming its count.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onActivityStart() {
        if (isShownEnterMaterial && mIsStart) {
            cancelTask()
            startToNext()
        }
        mIsStart = true

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onActivityPause() {
        cancelTask()
    }

    /**
     * Detaches the root from its parent, then drops the listener, the material space and the
     * lifecycle observer, and stops the timer, so a later activity can call init again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onActivityDestroy() {
        mRoot?.let {
            (it.parent as ViewGroup).removeView(it)
            mRoot = null
        }
        mOnFinishListener = null
        wwkk.fluyt().finish(enterSkipDavinciId)
        mLifecycle?.let {
            it.removeObserver(sInstance!!)
            mLifecycle = null
        }
        cancelTask()
    }

    private fun checkCanShowMaterial(): Boolean {
        return true
    }

    /**
     * Requests a material for the space only when none is cached, so repeated calls do not
     * refetch.
     */
    fun cacheMaterial() {
        if (!wwkk.fluyt().hasCache(enterSkipDavinciId)) {
            wwkk.fluyt().requestMaterialBySourceName(enterSkipDavinciId)
        }
    }

    private fun isCountDown(): Boolean {
        return true
    }
}

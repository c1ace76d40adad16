/*
 * Shows an exit popup ad. exitMaterialShow stores the material bean, records a feature view and,
 * once the fluyt load check succeeds, either shows a cached unexpired material at once or starts a
 * polling timer. Each timer tick, on the Timer's own thread, fetches a popup material by the
 * bean's davinciId and, when one is ready, posts a message to a Handler that calls
 * exitAdShowAction to attach click logging, record the show and display the popup. exitMaterial,
 * exitMaterialBean and count are shared between the Timer thread and the handler's thread.
 */
package com.dorvitec.business.func.global

import android.os.Handler
import android.os.Message
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

class GlobalManagerImpl private constructor() : GlobalManager {

    companion object {
        /**
         * Message code that ExitAdHandler maps to exitAdShowAction.
         */
        const val SHOW_EXITAD_ACTION_CODE = 8888

        @Volatile
        private var instance: GlobalManagerImpl? = null

        fun registerInstance() {
            wwkk.Ext.setGlobalManager(
                instance ?: synchronized(this) {
                    instance ?: GlobalManagerImpl().also {
                        instance = it
                    }
                }
            )
        }
    }

    private var exitAdTimer: Timer? = null
    /**
     * Failed polls since the last timer start; the 60th miss stops polling.
     */
    var count = 0

    inner class ExitAdTimerTask(private val timer: Timer, private val eventId: String?) : TimerTask() {

        override fun run() {
            // Requires exitMaterialBean to be set, which exitMaterialShow does before any timer
            // starts.
            val material = wwkk.fluyt().fetchPopupMaterial(exitMaterialBean!!.davinciId)
            if (material != null) {
                wwkk.loge(StringFog.decrypt(""))
                timer.cancel()
                exitMaterial = material
                handler.obtainMessage(SHOW_EXITAD_ACTION_CODE, eventId).sendToTarget()
            } else {
                // A failed fetch still shows an earlier fetched material if it has not expired.
                exitMaterial?.let {
                    if (!it.isExpired()) {
                        wwkk.loge(StringFog.decrypt(""))
                        timer.cancel()
                        handler.obtainMessage(SHOW_EXITAD_ACTION_CODE, eventId).sendToTarget()
                        return
                    }
                }
                wwkk.loge(StringFog.decrypt("") + count + StringFog.decrypt("") + exitMaterialBean?.davinciId)
                // At one tick per second, 60 misses end polling about a minute after the start
                // without showing anything.
                if (++count == 60) timer.cancel()
            }
        }
    }

    override var exitMaterial: IPopupMaterial? = null
    private var exitMaterialBean: AccountConfig.MaterialBean? = null

    override fun init() {

    }

    override fun create() {

    }

    override fun destroy() {

    }

    fun startExitAdTimer(eventId: String?) {
        wwkk.loge(StringFog.decrypt(""))
        // Cancelling first keeps at most one polling task alive, and resetting count gives each
        // start a full 60 tries.
        cancelExitAdTimerTask()
        exitAdTimer = Timer()
        count = 0
        // The first tick comes after 1000 ms and then every 1000 ms; the task gets the Timer so it
        // can cancel it.
        exitAdTimer?.let { it.schedule(ExitAdTimerTask(it, eventId), 1000, 1000) }
    }

    fun cancelExitAdTimerTask() {
        exitAdTimer?.cancel()
        exitAdTimer = null
    }

    override fun exitMaterialShow(exitMaterialBean: AccountConfig.MaterialBean) {
        this.exitMaterialBean = exitMaterialBean
        try {
            val shouldShowEventId =
                Utils.getStringMD5(wwkk.token + StringFog.decrypt("") + System.currentTimeMillis())
            wwkk.dp().recordADFeaturePv(this.exitMaterialBean!!.davinciId)
            wwkk.fluyt().checkCanLoad(object : FluytManager.OnCheckCanLoadCallBack {
                override fun OnSuccess() {
                    wwkk.dp().recordADShouldShow(
                        this@GlobalManagerImpl.exitMaterialBean!!.davinciId,
                        shouldShowEventId
                    )
                    exitMaterial?.let {
                        if (!it.isExpired()) {
                            exitAdShowAction(shouldShowEventId)
                            return
                        }
                    }
                    //重置广告加载计时器
                    startExitAdTimer(shouldShowEventId)
                }

                override fun OnTokenFail() {

                }

                override fun OnError() {

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun exitAdShowAction(eventId: String? = null) {
        // Returns without recording anything when no material is cached.
        exitMaterial ?: return
        // With no id given, a new one is built the same way as in exitMaterialShow.
        val eid = eventId
            ?: Utils.getStringMD5(wwkk.token + StringFog.decrypt("") + System.currentTimeMillis())
        exitMaterial!!.setOnMaterialClickListener(object : OnMaterialClickListener {
            override fun onMaterialClick() {
                wwkk.dp().record(DPConst.EXIT_AD_CLICK)
                wwkk.dp()
                    .recordADClick(this@GlobalManagerImpl.exitMaterialBean!!.davinciId, eid)
            }
        })
        wwkk.dp().record(DPConst.EXIT_AD_SHOW)
        wwkk.dp().recordADShown(this@GlobalManagerImpl.exitMaterialBean!!.davinciId, eid)
        exitMaterial!!.showAsPopup()
        // Clearing the field means each material is shown once, and a later exit needs a fresh
        // fetch.
        exitMaterial = null
    }

    private class ExitAdHandler(impl: GlobalManagerImpl) : Handler() {
        /**
         * Held weakly so queued messages do not keep the manager reachable.
         */
        private val impl: WeakReference<GlobalManagerImpl>

        init {
            this.impl = WeakReference(impl)
        }

        override fun handleMessage(msg: Message) {
            impl.get()?.let {
                when (msg.what) {
                    SHOW_EXITAD_ACTION_CODE -> {
                        // msg.obj carries the event id the timer task passed in.
                        it.exitAdShowAction(msg.obj as String?)
                    }
                }
            }
        }
    }

    /**
     * Created during construction, so the handler is tied to the looper of the thread that built
     * this instance.
     */
    private val handler = ExitAdHandler(this)
}

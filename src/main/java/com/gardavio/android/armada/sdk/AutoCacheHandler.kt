/*
 * Starts an ad load for an ad id, either at once or after a random delay on this Handler's queue.
 * scheduleAutoCache either calls showAd directly or posts one delayed message that carries the id
 * in a Bundle. handleMessage reads the id back and calls showAd. showAd gives up when the system
 * reports low memory or when DeviceInfo.canRequest refuses. Otherwise it binds a MaterialLoader to
 * the ad source found for the id.
 */
package com.gardavio.android.armada.sdk

import android.app.ActivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.DeviceInfo
import com.torrevio.slice.cut.asmr.StringFog
import java.util.Random

/**
 * The no-argument Handler constructor binds to the Looper of the thread that creates it, so
 * messages are handled on that thread.
 */
class AutoCacheHandler : Handler() {

    companion object {
        private var messageWhat = 1
        private var messageKey = StringFog.decrypt("")
    }

    override fun handleMessage(msg: Message) {
        val data = msg.data
        data?.run {
            // A missing key reads as 0, so the message is ignored, as is any id of 0 or less.
            val adsId = getInt(messageKey, 0)
            if (adsId > 0) {
                showAd(adsId)
            }
        }
    }

    private fun showAd(adsId: Int) {
        ArmadaManager.sHostContext?.let {
            val am = it.getSystemService(StringFog.decrypt("")) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            am.getMemoryInfo(memoryInfo)
            if (memoryInfo.lowMemory) {
                return
            }

            val loader = MaterialLoader(adsId).apply {
                setReady(true)
                setRequestType(MtrRqTp.AT)
            }

            if (!DeviceInfo.canRequest(it)) {
                return
            }

            val source = ArmadaManager.instance.findAdsSource(adsId)
            if (source != null) {
                source.bindRequest(it, loader)
            } else if (ArmadaManager.sDebugMode) {
                ArmadaLog.instance.error(AdSession(adsId), StringFog.decrypt(""))
            }
        }
    }

    fun scheduleAutoCache(adsId: Int) {
        if (ArmadaManager.randomAutoCache) {
            // nextInt(300) returns 0..299, so the delay ranges from 0 to 299000 ms, just under
            // five minutes.
            val delay = (Random().nextInt(300) * 1000).toLong() //random in 5 min

            if (ArmadaManager.sDebugMode) {
                ArmadaLog.instance.error(AdSession(adsId), StringFog.decrypt("") + delay)
            }

            // Pending messages with the same what are cleared first, so only the latest id
            // survives. Two calls inside the delay load only the second id.
            removeMessages(messageWhat)
            val message = Message().apply {
                what = messageWhat
                val data = Bundle()
                data.putInt(messageKey, adsId)
                this.data = data
            }
            sendMessageDelayed(message, delay)
        } else {
            showAd(adsId)
        }
    }
}

/*
 * Receives opa broadcasts, logs each action, and reacts only to the notification clean action. For
 * that action it parses the push analysis extra into a PushMeta and records a CLEAN click with it.
 * A null intent is ignored entirely.
 */
package com.dorvitec.business.func.opa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.nip.e.ActStatus
import com.nip.s.PushMeta
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.utils.JsonTools
import com.dorvitec.business.wwkk

class WKBaseOpaRecordReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        intent?.let {
            wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + intent.action)
            when (it.action) {
                ACTION_WWKK_OPA_NOTIFICATION_CLEAN -> {
                    var meta: PushMeta? = null
                    try {
                        val dataStr = it.getStringExtra(WKBaseOpaHandler.EXTRA_KEY_PUSH_ANALYZE_INFO)
                        // If parsing throws, the stack trace is printed and meta stays null, but
                        // the click is still recorded below.
                        meta = JsonTools.fromJson(dataStr, PushMeta::class.java)
                    }catch (e: Exception) {
                        e.printStackTrace()
                    }
                    wwkk.opa().recordClick(ActStatus.CLEAN, null, meta)
                }
            }
        }
    }

    companion object {
        /**
         * This value is compared against intent.action in onReceive, so senders must use exactly
         * this string.
         */
        val ACTION_WWKK_OPA_NOTIFICATION_CLEAN = StringFog.decrypt("")
    }

}

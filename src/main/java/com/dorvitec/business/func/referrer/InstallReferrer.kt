package com.dorvitec.business.func.referrer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dorvitec.business.utils.SharePreUtils

/**
 * The install referrer that the Play Store broadcasts once after the install
 * (com.android.vending.INSTALL_REFERRER), kept for the app's later starts.
 */
class InstallReferrer : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        intent.getStringExtra(EXTRA_REFERRER)?.let {
            SharePreUtils.getInstance(context).setStringValue(KEY_INSTALL_REFERRER, it)
        }
    }

    companion object {
        private const val EXTRA_REFERRER = "referrer"
        private const val KEY_INSTALL_REFERRER = "install_referrer"

        @JvmStatic
        fun getInstallReferrer(): String? = SharePreUtils.getInstance().getStringValue(KEY_INSTALL_REFERRER)
    }
}

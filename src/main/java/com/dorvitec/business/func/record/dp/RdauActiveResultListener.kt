/*
 * Handles the result of the RDAU activation started by openRdauActiveRecord. It always clears the
 * shared in-flight flag and stores the success time on result 0, which starts the five-minute
 * throttle. On result 1 it re-checks the token unless activation is already running.
 */
package com.dorvitec.business.func.record.dp

import com.cloud.sdk.active.IActiveResultListener
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk

internal class RdauActiveResultListener : IActiveResultListener {
    override fun onActiveResult(result: Int, respData: String?) {
        DPManagerImpl.isRdauActiveRequesting = false
        when (result) {
            0 -> {
                SharePreUtils.getInstance().putLong(DPManagerImpl.KEY_LAST_RDAU_ACTIVE_TIME, System.currentTimeMillis())
            }
            1 -> {//token错误
                val context = wwkk.app().applicationContext
                val isActivating = Activator.getInstance(context).isActivating
                if (!isActivating) TokenProvider.checkToken(wwkk.app())
            }
        }
    }
}

package com.dorvitec.business.func.record.activate

import android.content.Context
import android.text.TextUtils
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

/**
 * The activation token that Activator keeps, and what waits for it.
 */
object TokenProvider {

    private val mWaiting = HashMap<TokenVaildActionCallBack, Activator.OnTokenAvailable>()

    interface TokenVaildActionCallBack {
        fun onSuccess()
    }

    fun getToken(context: Context): String? =
        SharePreUtils.getInstance(context).getStringValue(SettingId.ACTIVATE_TOKEN)

    /** Whether there is a token; where there is none, an activation is started. */
    fun checkToken(context: Context): Boolean {
        if (!TextUtils.isEmpty(getToken(context))) {
            return true
        }
        Activator.getInstance(context).activate()
        return false
    }

    /** Whether the app's version differs from the one that the token was last activated with. */
    fun isUpgrade(context: Context): Boolean =
        SharePreUtils.getInstance(context).getInt(SettingId.LAST_ACTIVATE_VERSION, 0) != Utils.getVersionCode(context)

    /** Calls back at once where there is a token, else once one is activated. */
    fun tokenVaildAction(callBack: TokenVaildActionCallBack) {
        val context = wwkk.app()
        val listener = object : Activator.OnTokenAvailable {
            override fun onTokenAvailable(token: String) {
                removeTokenValidAction(callBack)
                callBack.onSuccess()
            }
        }
        synchronized(mWaiting) { mWaiting[callBack] = listener }
        Activator.getInstance(context).registerActivateListener(listener)
        if (checkToken(context)) {
            listener.onTokenAvailable(getToken(context)!!)
        }
    }

    fun removeTokenValidAction(callBack: TokenVaildActionCallBack) {
        val listener = synchronized(mWaiting) { mWaiting.remove(callBack) } ?: return
        Activator.getInstance(wwkk.app()).unregisterActivateListener(listener)
    }
}

/*
 * Forwards reward and dismiss callbacks to a wrapped listener until clearListener() drops it,
 * after which both calls do nothing.
 */
package com.dorvitec.business.func.fluyt

import com.gardavio.android.armada.api.IIncentiveMaterialListener

class OnMaterialIncentiveListenerProxy (private var mBase: IIncentiveMaterialListener?) :
    IIncentiveMaterialListener {

    override fun onRewarded(rewardNumber:Float, rewardString:String) {
        if (mBase != null) {
            mBase!!.onRewarded(rewardNumber, rewardString)
        }
    }

    override fun onDismissed() {
        if (mBase != null) {
            mBase!!.onDismissed()
        }
    }

    fun clearListener() {
        mBase = null
    }

}

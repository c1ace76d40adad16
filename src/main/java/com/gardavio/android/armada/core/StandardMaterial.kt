/*
 * A material whose network part shows a rewarded view. With anything but an IncentiveMaterialImpl,
 * show returns false and the listener is dropped.
 */
package com.gardavio.android.armada.core

import android.content.Context
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.impl.IncentiveMaterialImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdSession

/**
 * A rewarded material.
 */
class StandardMaterial(adUnit: AdSession, impl: MaterialImpl, validTime: Long, index: Int) :
    BaseMaterial(adUnit, impl, validTime, index), IIncentiveMaterial {

    override fun show(context: Context): Boolean {
        val impl = materialImpl as? IncentiveMaterialImpl ?: return false
        val shown = impl.show(context)
        // The impression is recorded only when the network reports the view as shown.
        if (shown) {
            onShown()
        }
        return shown
    }

    override fun setIncentiveMaterialListener(listener: IIncentiveMaterialListener) {
        (materialImpl as? IncentiveMaterialImpl)?.setIncentiveMaterialListener(listener)
    }
}

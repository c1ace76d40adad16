/*
 * Hands a popup material to ArmadaCarrierActivity through ArmadaManager's deposit, keyed by a
 * counter shared across the process.
 */
package com.gardavio.android.armada.impl

import android.content.Intent
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.sdk.ArmadaManager
import java.util.concurrent.atomic.AtomicLong

/**
 * Shows a popup that is no network interstitial (an embedded or strip material) in
 * [ArmadaCarrierActivity]: deposits it and starts the activity with its key; options, when a
 * string, name the full-screen style.
 */
object CarrierPopupDisplay : ArmadaManager.PopupDisplay {

    /**
     * Atomic so popups shown from several threads get distinct keys: the first is 1, the next 2.
     */
    private val nextKey = AtomicLong(1)

    override fun showAsPopup(material: IPopupMaterial, options: Any?) {
        // Without a host context nothing is deposited or started.
        val context = ArmadaManager.sHostContext ?: return
        val key = nextKey.getAndIncrement()
        // Deposited before the start so the activity finds the material under the key it receives.
        ArmadaManager.getInstance().depositMaterial(key, material)
        val intent = Intent(context, ArmadaCarrierActivity::class.java)
            .putExtra(ArmadaCarrierActivity.getExtraMaterialId(), key)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (options is String) {
            intent.putExtra(ArmadaCarrierActivity.getExtraStyleType(), options)
        }
        context.startActivity(intent)
    }
}

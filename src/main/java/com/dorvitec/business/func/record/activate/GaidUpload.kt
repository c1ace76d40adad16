package com.dorvitec.business.func.record.activate

import com.dorvitec.business.config.SettingId
import com.dorvitec.business.utils.SharePreUtils

/**
 * The advertising id (GAID) that goes with an activation. It comes from Google Play services,
 * which this build has not, so none is known; the activation keeps the one it went with.
 */
internal object GaidUpload {

    fun getGaid(): String? = null

    fun setActivateWithGaid(gaid: String?) {
        SharePreUtils.getInstance().setStringValue(SettingId.ACTIVATE_GAID, gaid)
    }
}

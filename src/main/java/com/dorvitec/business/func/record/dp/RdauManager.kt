package com.dorvitec.business.func.record.dp

import com.cloud.sdk.active.ActiveStatistic
import com.cloud.sdk.active.IActiveResultListener

/**
 * The RDAU active report: the active report for a given token.
 */
internal object RdauManager {

    fun openActiveRecord(token: String, listener: IActiveResultListener) =
        ActiveStatistic.report(ActiveInfoImpl(token), listener)
}

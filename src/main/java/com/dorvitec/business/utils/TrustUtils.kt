package com.dorvitec.business.utils

import com.dorvitec.business.wwkk
import com.nip.p.TrustMeta

object TrustUtils {

    fun getMetaFromAccount(): TrustMeta? = wwkk.account().trust
}

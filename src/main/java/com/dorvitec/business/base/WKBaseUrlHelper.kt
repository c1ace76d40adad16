/*
 * Decides whether the install referrer counts as normal. That is true when the referrer is empty
 * or unavailable, or when it matches one of the two stored values.
 */
package com.dorvitec.business.base

import android.text.TextUtils
import com.android.fluyt.sdk.Fluyt
import com.torrevio.slice.cut.asmr.StringFog

object WKBaseUrlHelper {

  private var WKBASE_URL_T0: String = StringFog.decrypt("Ag==")
  private var WKBASE_URL_T0_DES: String = StringFog.decrypt("XRQGVVZQUQ==")

  fun getWKBASE_URL_T0(): String {
    return WKBASE_URL_T0
  }

  fun getWKBASE_URL_T0_DES(): String {
    return WKBASE_URL_T0_DES
  }

  /**
   * 是否是指定渠道，或者没有渠道来源
   * 返回
   * true : 没有渠道来源，或是指定渠道
   * false: 非指定渠道
   *
   */
  fun isNormalUrl(): Boolean {
    var referrer: String? = null
    // An exception from getReferrer leaves referrer null, which counts as normal.
    try {
      referrer = Fluyt.getReferrer()
    } catch (e: Exception) {
    }
    return if (TextUtils.isEmpty(referrer)) {
      true
    } else referrer == WKBASE_URL_T0 || referrer == WKBASE_URL_T0_DES
  }
}

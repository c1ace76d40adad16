/*
 * Builds the extra parameter string for the CMS native loader. The boolean flag and the caller's
 * extras go into one JSON object, whose UTF-8 bytes are Base64 encoded without line breaks.
 */
package com.gardavio.android.armada.impl.cms

import android.util.Base64
import com.torrevio.slice.cut.asmr.StringFog
import org.json.JSONException
import org.json.JSONObject

internal class ExtraParamsBuilder {

  private var flag = false
  private val extras: MutableMap<String, String> = HashMap()

  fun withFlag(flag: Boolean): ExtraParamsBuilder {
    this.flag = flag
    return this
  }

  fun withExtras(extras: Map<String, String>?): ExtraParamsBuilder {
    if (extras != null && !extras.isEmpty()) {
      this.extras.putAll(extras)
    }
    return this
  }

  // Base64 of the JSON holding the flag and all extras; null if the JSON cannot be built
  fun build(): String? {
    try {
      val obj = JSONObject()
      obj.put(StringFog.decrypt(""), flag)
      // Extras are put after the flag, so an extra that uses the flag's key replaces the flag
      // value.
      for ((key, value) in extras) {
        obj.put(key, value)
      }
      val data = obj.toString().toByteArray()
      val base64 = Base64.encodeToString(data, Base64.NO_WRAP)
      return base64.trim { it <= ' ' }
    } catch (e: JSONException) {
      return null
    }

  }
}

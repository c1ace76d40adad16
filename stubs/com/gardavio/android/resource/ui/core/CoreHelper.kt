// Stand-in for the maker's resource library (com.gardavio.android.resource), which no registry
// serves: a small working replacement written from armada's calls. The server's payload cipher is
// not known; payloads are Base64 of UTF-8 text, so what set() gives, get() reads back.
package com.gardavio.android.resource.ui.core

import android.util.Base64

object CoreHelper {

    /** Decodes an encoded server payload; null when it is not one. */
    operator fun get(data: String): String? {
        return try {
            String(Base64.decode(data, Base64.NO_WRAP), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /** Encodes a request parameter the way get() reads it. */
    fun set(data: String): String {
        return Base64.encodeToString(data.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }
}

/*
 * convert compares the action type with each constant's name, ignoring case, so "web" gives WEB
 * and "Deep_Link" gives DEEP_LINK. A null or unknown type gives NONE, whose status info is null.
 */
package com.dorvitec.business.func.opa

import com.nip.e.ActStatus

/** What a click on a push message opens, by the action type that its schema gives. */
enum class OpaAction(val actStatusInfo: ActStatus.Info?) {
    WEB(ActStatus.Info("web")),
    STORE(ActStatus.Info("store")),
    DEEP_LINK(ActStatus.Info("deep_link")),
    NONE(null);

    companion object {
        fun convert(actionType: String?): OpaAction =
            values().firstOrNull { it.name.equals(actionType, ignoreCase = true) } ?: NONE
    }
}

/*
 * Keys of preference entries. Changing a value loses the entries stored under the old key.
 */
package com.dorvitec.business.config

/**
 * Keys of the business layer's settings (SharePreUtils).
 */
object SettingId {
    const val ACTIVATE_TOKEN = "activate_token"
    const val ACTIVATE_OLD_TOKEN = "activate_old_token"
    const val LAST_ACTIVATE_VERSION = "last_activate_version"
    const val ACTIVATE_GAID = "activate_gaid"
    const val SERVER_REGION = "server_region"
}

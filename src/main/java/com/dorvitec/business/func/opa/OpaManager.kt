/*
 * Declares the push platform's setup (init, user id, test server, switch settings) and its message
 * flow. The app can install a message receiver, a click listener and a migration source. Clicks
 * and FCM intents are processed here, and show and click statistics go through recordShow and
 * recordClick, as WKBaseOpaHandler does for its notifications.
 */
package com.dorvitec.business.func.opa

import android.content.Intent
import com.nip.e.ActStatus
import com.nip.e.EdStatus
import com.nip.s.PushMeta

/**
 * The opa push platform (wwkk.opa()): its messages, their notifications and their statistics.
 */
interface OpaManager {

    val isTestServerEnabled: Boolean

    val userId: String?

    fun setUserId(userId: String?)

    fun init()

    fun setOpaMessageReceiver(receiver: OpaMessageReceiver)

    fun setOpaMigrateManager(migrationManager: OpaMigrateManager)

    fun processFCMMixData(intent: Intent)

    /**
     * Returns the click's ActStatus.Info or null; NotificationClickListener takes the same
     * arguments and gives the same result.
     */
    fun processNotificationClick(meta: PushMeta, data: Any): ActStatus.Info?

    fun enableAutoProcessFCMMixDataInBaseActivity(enable: Boolean)

    fun setNotificationClickListener(notificationClickListener: NotificationClickListener)

    fun recordShow(status: EdStatus, info: EdStatus.Info?, meta: PushMeta?)

    fun recordClick(status: ActStatus, info: ActStatus.Info?, meta: PushMeta?)

    fun enableTestServer(enable: Boolean)

    /**
     * The update map allows null values, while getSwitchSetting returns only non-null ones.
     */
    fun updateSwitchSetting(settings: Map<String, Int?>)

    fun getSwitchSetting(): Map<String, Int>

    /** The app's own handling of a click; null leaves it to the default one. */
    interface NotificationClickListener {
        fun onClickNotification(meta: PushMeta, data: Any): ActStatus.Info?
    }

    /** The app's own handling of a message; false leaves it to the default one. */
    interface OpaMessageReceiver {
        fun onMessageReceiver(meta: PushMeta, data: Any): Boolean
    }

    /** The push branch switch that the app kept before the platform. */
    interface OpaMigrateManager {
        val currentBranchSwitch: Int?
    }
}

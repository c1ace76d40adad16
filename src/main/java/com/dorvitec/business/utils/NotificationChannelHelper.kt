package com.dorvitec.business.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.dorvitec.business.wwkk

/** The app's notification channel, created the first time it is asked for. */
object NotificationChannelHelper {

    private const val DEFAULT_CHANNEL_ID = "default"

    fun getDefaultChannelId(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val app = wwkk.app()
            val manager = app.getSystemService(NotificationManager::class.java)!!
            if (manager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                val name = app.applicationInfo.loadLabel(app.packageManager)
                manager.createNotificationChannel(
                    NotificationChannel(DEFAULT_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
        }
        return DEFAULT_CHANNEL_ID
    }
}

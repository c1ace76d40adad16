/*
 * Turns Firebase messages into system notifications and later acts on the extras those
 * notifications carry when the app is opened from one. handleMessage copies the message data into
 * the app's launch intent, wraps it in a PendingIntent, optionally downloads a large icon and a
 * big picture, and posts the notification. When that intent reaches the launcher, handleIntent
 * reads the same keys back and dispatches to the URL, store, view or deep-link handlers. The
 * object shares the list of issued notification ids, the resolved small icon and the last
 * downloaded bitmaps across calls; destory recycles those bitmaps.
 */
package com.dorvitec.business.func.firebase.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.text.TextUtils

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.RemoteMessage
import com.safedk.android.utils.Logger
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.func.firebase.dynamiclink.DeepLinkHandler
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.utils.NotificationChannelHelper
import com.dorvitec.business.utils.OtherUtils
import com.dorvitec.business.wwkk

import java.net.HttpURLConnection
import java.net.URL
import java.util.Random

object FPushUtil {

    private var PKG_FACEBOOK = StringFog.decrypt("")

    val SHARE_PFS_KEY = StringFog.decrypt("")


    private var KEY_URL = StringFog.decrypt("")

    private var KEY_VIEW = StringFog.decrypt("")


    private var KEY_DEEP_LINK = StringFog.decrypt("")

    private var KEY_NOT_SHOW_ALIVE = StringFog.decrypt("")

    //大图
    private var KEY_LARGE_IMAGE = StringFog.decrypt("")

    //大图标
    private var KEY_LARGE_ICON = StringFog.decrypt("")

    private var KEY_START_TO_PLAY = StringFog.decrypt("")

    private var KEY_SMALL_ICON = StringFog.decrypt("")

    private const val NOTIFICATION_ID = 291

    val TAG: String = FPushUtil::class.java.simpleName


    /**
     * Holds the big picture from the latest message so destory can recycle it; each new message
     * overwrites it, so only the most recent bitmap is kept here.
     */
    private var bitmapLargeImage: Bitmap? = null

    private var bitmapLargeIcon: Bitmap? = null

    /**
     * Every id handed out by getNotificationId; entries are only added, so an id is not reused
     * while the object lives.
     */
    private val mNotificationIds = ArrayList<Int>()

    /**
     * Small icon resource; 0 means not resolved yet, and handleMessage fills it once and reuses it
     * for later notifications.
     */
    var icon: Int = 0


    /**
     * The loop starts at 0, so the first call returns 0 because the list is empty; later calls
     * draw from 0 to 9999 until they hit an unused value, e.g. with [0] recorded, a draw of 0 is
     * retried.
     */
    private fun getNotificationId(): Int {
        val random = Random()
        var id = 0
        while (mNotificationIds.contains(id)) {
            id = random.nextInt(10000)
        }
        mNotificationIds.add(id)
        return id
    }


    /**
     * Each extra is read in its own try so a failure on one key does not stop the others; all four
     * handlers may run for one intent, in the order URL, store, view, deep link, and the result is
     * true if any of them reported success.
     */
    fun handleIntent(context: Context, intent: Intent?): Boolean {
        var isInterceptIntent = false
        if (intent == null)
            return false
        wwkk.log(StringFog.decrypt(""))
        val bundle = intent.extras

        if (bundle != null) {

            var startUrl: String? = ""

            var actionView: String? = ""

            var deepLink: String? = ""

            var startToPlay: String? = ""

            try {
                startToPlay = bundle.getString(KEY_START_TO_PLAY)
                bundle.remove(KEY_START_TO_PLAY)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                startUrl = bundle.getString(KEY_URL)
                bundle.remove(KEY_URL)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                actionView = bundle.getString(KEY_VIEW)
                bundle.remove(KEY_VIEW)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                deepLink = bundle.getString(KEY_DEEP_LINK)
                bundle.remove(KEY_DEEP_LINK)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // doOpenUrl returns true even when opening fails, so any non-empty URL extra marks the
            // intent as intercepted.
            if (!TextUtils.isEmpty(startUrl)) {
                val result = doOpenUrl(startUrl!!)
                if (result)
                    isInterceptIntent = true
            }

            if (!TextUtils.isEmpty(startToPlay)) {
                val result = doOpenPlay(context, startToPlay!!)
                if (result)
                    isInterceptIntent = true
            }

            if (!TextUtils.isEmpty(actionView)) {
                val result = doOpenView(context, actionView!!)
                if (result)
                    isInterceptIntent = true
            }

            if (!TextUtils.isEmpty(deepLink)) {
                val result = doDeepLink(context, deepLink!!)
                if (result)
                    isInterceptIntent = true
            }

            // Flushes recorded events; any Throwable is swallowed so sending cannot break intent
            // handling.
            try {
                wwkk.dp().send()
            } catch (e: Throwable) {
            }

        }
        return isInterceptIntent
    }

    /**
     * Returns true whatever DeepLinkHandler does with the URI.
     */
    private fun doDeepLink(context: Context, url: String): Boolean {
        val deepLinkHandler = DeepLinkHandler()
        val uri = Uri.parse(url)
        deepLinkHandler.handleDeepLink(context, uri)
        return true
    }

    private fun doOpenView(context: Context, url: String): Boolean {
        // The value may hold two addresses joined by a separator; trailing empty pieces are
        // dropped, so "a<sep>b<sep>" yields [a, b] and a is tried first.
        val urls = url.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val intent = Intent(StringFog.decrypt(""))
        intent.data = Uri.parse(urls[0])
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        try {
            startActivityWithLog(context, intent)
            return true
        } catch (e: Exception) {

            // fall back to the second address, if one was given
            if (urls.size > 1) {
                intent.data = Uri.parse(urls[1])
            }
            try {
                startActivityWithLog(context, intent)
                return true

            } catch (t: Exception) {
                t.printStackTrace()
                e.printStackTrace()
            }
        }
        return false
    }


    /**
     * Records the event before opening the store, so it is counted even if the launch then throws
     * and false is returned.
     */
    private fun doOpenPlay(context: Context, value: String): Boolean {
        try {
            wwkk.dp().record(DPConst.FP_OPEN_PLAY)
            OtherUtils.startToStoreByUrl(context, value)
            return true
        } catch (e: Exception) {
        }
        return false
    }

    fun handleMessage(context: Context, remoteMessage: RemoteMessage?) {
        if (remoteMessage == null)
            return

        wwkk.log(TAG, StringFog.decrypt(""))

        val map = remoteMessage.data

        if (map != null) {
            // Any non-empty value under this key suppresses the notification entirely and only
            // records the event.
            if (!TextUtils.isEmpty(map[KEY_NOT_SHOW_ALIVE])) {
                wwkk.dp().record(DPConst.FP_INTERCEPT_NOTIFICATION)
                return
            }
        }

        // Without a launchable activity nothing is shown.
        var intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // Copying every data entry as a string extra is what lets handleIntent find its keys when
        // the user taps the notification.
        map?.let { map ->
            map.forEach { (k, v) ->
                intent.putExtra(k, v)
            }
        }
        // The assist, when present, may replace the intent, so the PendingIntent below uses
        // whatever it returns.
        wwkk.fpush().firebasePushAssist?.apply {
            intent = modifyNotificationIntent(intent)
        }

        // The same id serves as PendingIntent request code and notification id, so two messages
        // get separate notifications and separate pending intents instead of replacing each other.
        val id = getNotificationId()

        val pendingIntent = PendingIntent.getActivity(
            context,
            id, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        var imgUrl: String? = null

        var iconUrl: String? = null

        if (map != null) {
            imgUrl = map[KEY_LARGE_IMAGE]
            iconUrl = map[KEY_LARGE_ICON]
        }

        var title: String? = null
        var message: String? = null
        remoteMessage.notification?.apply {
            title = this.title
            message = body
        }
        // Only the notification payload supplies text; a data-only message stops here, after an id
        // has already been reserved.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
            return
        }
        val defaultSoundUri = RingtoneManager
            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        if (TextUtils.isEmpty(title)) title = ""
        if (TextUtils.isEmpty(message)) message = ""
        //通知栏颜色
        var iconColor = -1
        try {
            val ai = wwkk.app().packageManager
                .getApplicationInfo(wwkk.app().packageName, PackageManager.GET_META_DATA)
            if (ai != null && ai.metaData != null) {
                // Resolution order is the metadata icon, then the application icon; it happens
                // only while icon is still 0.
                if (icon == 0) {
                    icon = ai.metaData.getInt(StringFog.decrypt(""))
                    if (icon == 0) {
                        icon = ai.icon
                    }
                }
                // Read as a color resource id and passed to ContextCompat.getColor below; an
                // invalid id raises Resources.NotFoundException, which is caught there.
                iconColor = ai.metaData.getInt(StringFog.decrypt(""))
            }

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }


        val notificationBuilder = NotificationCompat.Builder(
            wwkk.app(),
            NotificationChannelHelper.getDefaultChannelId()
        )

        // Both downloads run synchronously on the calling thread before the notification is built;
        // a failed download just leaves that element out.
        if (iconUrl != null) {
            bitmapLargeIcon = getBitmapFromUrl(iconUrl)
            if (bitmapLargeIcon != null) {
                notificationBuilder.setLargeIcon(bitmapLargeIcon)
            }
        }
        if (imgUrl != null) {
            bitmapLargeImage = getBitmapFromUrl(imgUrl)
            if (bitmapLargeImage != null) {
                notificationBuilder.setStyle(
                    NotificationCompat.BigPictureStyle().bigPicture(bitmapLargeImage)
                )
            }
        }

        if (iconColor != -1) {
            try {
                notificationBuilder.color = ContextCompat.getColor(context, iconColor)
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }
        }
        notificationBuilder
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setSound(defaultSoundUri)
            .setSmallIcon(icon)
            .setAutoCancel(true)
        val notification = notificationBuilder.build()

        // Counts the notification as shown before it is actually posted.
        wwkk.dp()
            .recordNoFireBase(DPConst.FIREBASE_NOTIFICATION_SHOW_FOREGROUND, 1)
        if (map != null) {
            wwkk.fpush().firebasePushAssist?.apply {
                recordNotificationShowOnForeground(map)
            }
        }
        val notificationManager =
            context.getSystemService(StringFog.decrypt("")) as NotificationManager?
        if (notificationManager != null) {
            try {
                notificationManager.notify(id, notification)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Flushes the recorded events, including the foreground-show count above.
        wwkk.dp().send()
    }

    /**
     * The log and the open happen before recording, and an exception from open skips the record
     * but still returns true.
     */
    private fun doOpenUrl(url: String): Boolean {
        wwkk.log(TAG, StringFog.decrypt("") + url)
        try {
            wwkk.webview().open(url)
            wwkk.dp().record(DPConst.FP_SHOW_URL)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    /**
     * Returns null on any exception; BitmapFactory.decodeStream can also return null for data it
     * cannot decode, so callers check the result. The stream is closed by use before disconnect
     * runs.
     */
    fun getBitmapFromUrl(url: String): Bitmap? {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            return connection.inputStream.use { BitmapFactory.decodeStream(it) }.also { connection.disconnect() }
        } catch (e: Exception) {
            // Log exception
            e.printStackTrace()
            return null
        }
    }


    /**
     * Recycles the stored bitmaps but keeps the references, so they must not be drawn after this;
     * a later handleMessage replaces them.
     */
    fun destory() {

        try {
            bitmapLargeImage?.let {
                if (!it.isRecycled)
                    it.recycle()
            }

            bitmapLargeIcon?.let {
                if (!it.isRecycled)
                    it.recycle()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Starts an activity after logging the call; does nothing for a null intent.
     */
    @JvmStatic
    fun startActivityWithLog(context: Context, intent: Intent?) {
        // The log line is written even when the intent is null and nothing is started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
        if (intent == null) {
            return
        }
        context.startActivity(intent)
    }
}

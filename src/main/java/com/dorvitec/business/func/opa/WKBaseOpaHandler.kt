/*
 * Parses a message's data, through its toString(), as JSON into Schema. SHOW posts a notification
 * and records the show, and CLICK opens the action URL by its OpaAction. Data that does not parse
 * is ignored for both types.
 */
package com.dorvitec.business.func.opa

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dorvitec.business.func.firebase.dynamiclink.DeepLinkHandler
import com.dorvitec.business.utils.JsonTools
import com.dorvitec.business.utils.NotificationChannelHelper
import com.dorvitec.business.utils.OtherUtils
import com.dorvitec.business.wwkk
import com.nip.e.EdStatus
import com.nip.s.PushMeta

/**
 * The default handling of the push platform's messages (schema RECOMMEND_ANDROID_PUSH_SCHEMA_V1,
 * JSON {"title", "content", "action": {"actionType", "actionUrl"}}): shown as a notification,
 * whose dismissal WKBaseOpaRecordReceiver records; a click opens the action's URL.
 */
object WKBaseOpaHandler {

    /**
     * This key carries the push meta, serialized to JSON, in the delete intent.
     */
    const val EXTRA_KEY_PUSH_ANALYZE_INFO = "push_analyze_info"

    enum class HandleType { SHOW, CLICK }

    class Schema(val title: String?, val content: String?, val action: Action?)

    class Action(val actionType: String?, val actionUrl: String?) {
        fun hasActionType() = actionType != null
        fun hasActionUrl() = actionUrl != null
    }

    /**
     * runCatching turns any parse exception into null, so malformed data never reaches show or
     * open.
     */
    private fun getSchema(data: Any): Schema? =
        runCatching { JsonTools.fromJson(data.toString(), Schema::class.java) }.getOrNull()

    fun getActionFromSchema(data: Any): Action? = getSchema(data)?.action

    fun handleOpaMessage(context: Context, meta: PushMeta, data: Any, type: HandleType) {
        val schema = getSchema(data) ?: return
        when (type) {
            HandleType.SHOW -> show(context, meta, schema)
            // A click with no action, or with a null or empty URL, does nothing, and open relies
            // on this filter for its !!.
            HandleType.CLICK -> schema.action?.takeIf { !it.actionUrl.isNullOrEmpty() }?.let { open(context, it) }
        }
    }

    private fun show(context: Context, meta: PushMeta, schema: Schema) {
        // The hash of pushId is both the notification id and the PendingIntent request code. A
        // repeat of the same push therefore replaces its notification, and with
        // FLAG_UPDATE_CURRENT it updates the intents' extras rather than adding new ones; two push
        // ids with equal hashes would also replace each other.
        val id = meta.pushId.hashCode()
        // Android 12 requires a mutability flag on PendingIntents for apps that target it, and
        // neither intent here needs the system to fill it in.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val clean = Intent(WKBaseOpaRecordReceiver.ACTION_WWKK_OPA_NOTIFICATION_CLEAN)
            .setClass(context, WKBaseOpaRecordReceiver::class.java)
            .putExtra(EXTRA_KEY_PUSH_ANALYZE_INFO, JsonTools.toJson(meta))
        val builder = NotificationCompat.Builder(context, NotificationChannelHelper.getDefaultChannelId())
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(schema.title)
            .setContentText(schema.content)
            .setDeleteIntent(PendingIntent.getBroadcast(context, id, clean, flags))
            .setAutoCancel(true)
        // Without a launch intent, the notification gets no content intent and a tap opens
        // nothing.
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            builder.setContentIntent(PendingIntent.getActivity(context, id, it, flags))
        }
        NotificationManagerCompat.from(context).notify(id, builder.build())
        wwkk.opa().recordShow(EdStatus.SHOW, null, meta)
    }

    private fun open(context: Context, action: Action) {
        val url = action.actionUrl!!
        // NONE, which comes from a missing or unknown type, ignores the URL.
        when (OpaAction.convert(action.actionType)) {
            OpaAction.WEB -> wwkk.webview().open(url)
            OpaAction.STORE -> OtherUtils.startToStoreByUrl(context, url)
            OpaAction.DEEP_LINK -> DeepLinkHandler().handleDeepLink(context, Uri.parse(url))
            OpaAction.NONE -> Unit
        }
    }
}

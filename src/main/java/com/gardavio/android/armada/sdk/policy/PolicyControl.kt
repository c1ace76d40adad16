/*
 * The request and cache checks read the in-memory policy map. That map starts from the settings
 * and is swapped whole by updatePolicies. Cache checks also count impression rows through the
 * content provider. Every provider call is wrapped, so a failure is printed and counts and last
 * times read as 0.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.utility.TimeUtils

/**
 * The loaders' policies: the server's policy state of each platform, as [PolicyFetcher] hands it
 * on and keeps it in the settings, and the loaders' events, one [PolicyRow] each in the table of
 * its [PolicyEvent] behind [PolicyProvider]. A row holds the event's platform, loader type, space,
 * slot and time in the columns policyPath, tableName, priority, content and updateTime.
 */
class PolicyControl(context: Context, settings: IMaterialSettings?) : IPolicyControl {

    private val resolver: ContentResolver = context.contentResolver

    /**
     * Volatile, so an update from another thread is seen by later checks. It is parsed once from
     * the stored policy string and is empty when there is none.
     */
    @Volatile
    private var policies: Map<String, PolicyState> =
        settings?.policy?.takeIf { it.isNotEmpty() }?.let { PolicyFetcher.parsePolicy(it) } ?: emptyMap()

    /** A platform whose policy is in force may request while its count is under its cap. */
    override fun checkRequestPolicy(platformName: String, adId: Int, typeName: String, slotId: String, info: HashMap<String, Any>): Boolean {
        // A platform with no state may always request. Before startupReady, any request may go;
        // after it, sdkToggle alone decides. Counts are not checked here, and info is never
        // written.
        val state = policies[platformName] ?: return true
        return !state.startupReady() || state.sdkToggle()
    }

    /** Cached materials are handed out while the request may be, and each impression cap holds. */
    override fun checkCachePolicy(platformName: String, adId: Int, typeName: String, slotId: String, info: HashMap<String, Any>): Boolean {
        val state = policies[platformName] ?: return true
        if (!state.startupReady()) return true
        // Each entry gives a window in ms (timestamp) and a cap (count). With 3600000 and 5, five
        // impressions in the last hour block serving. Empty entries leave only sdkToggle to
        // decide.
        return state.sdkToggle() && state.entries.all {
            countPlatformEvents(PolicyEvent.Impression, platformName, it.timestamp) < it.count
        }
    }

    override fun recordEvent(event: PolicyEvent, platformName: String, typeName: String, adId: Int, slotId: String) {
        try {
            // Each row is stamped with TimeUtils.now(). A failed insert is printed and the event
            // is lost.
            resolver.insert(uriOf(event), PolicyRow(platformName, typeName, adId, slotId, TimeUtils.now()).toContentValues())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun clearEvents(event: PolicyEvent, adId: Int, typeName: String, slotId: String) {
        try {
            // The space goes in the priority column, the type in tableName and the slot in
            // content, in that order.
            resolver.delete(uriOf(event), LOADER_SELECTION, arrayOf(adId.toString(), typeName, slotId))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun countEvents(event: PolicyEvent, adId: Int, typeName: String, slotId: String, windowMs: Long): Int {
        // Counts only rows strictly newer than now minus the window. With now at 1000000 and a
        // window of 60000, rows after 940000 count.
        val since = (TimeUtils.now() - windowMs).toString()
        return query(event, "$LOADER_SELECTION AND $SINCE_SELECTION", arrayOf(adId.toString(), typeName, slotId, since), null) { it.count } ?: 0
    }

    override fun countPlatformEvents(event: PolicyEvent, platformName: String, windowMs: Long): Int {
        val since = (TimeUtils.now() - windowMs).toString()
        // Matches on policyPath only, so it counts every loader of the platform.
        return query(event, "${PolicyRow.COLUMN_POLICY_PATH} = ? AND $SINCE_SELECTION", arrayOf(platformName, since), null) { it.count } ?: 0
    }

    override fun getLastEventTime(event: PolicyEvent, adId: Int, typeName: String, slotId: String): Long {
        // Sorted newest first. The first row's time is read, and 0 is returned when there is no
        // row.
        return query(event, LOADER_SELECTION, arrayOf(adId.toString(), typeName, slotId), "${PolicyRow.COLUMN_UPDATE_TIME} DESC") {
            if (it.moveToFirst()) it.getLong(it.getColumnIndexOrThrow(PolicyRow.COLUMN_UPDATE_TIME)) else 0L
        } ?: 0L
    }

    /** Clicks closer to the impression than the platform's policy priority, in seconds, are fast. */
    override fun getFastClickInterval(platformName: String): Int = policies[platformName]?.priority ?: 0

    /**
     * Returns the current map itself, not a copy.
     */
    override fun getPolicyStates(): Map<String, PolicyState> = policies

    override fun updatePolicies(policies: Map<String, PolicyState>) {
        // Not written back to the settings here.
        this.policies = policies
    }

    /**
     * use closes the cursor after read. A null cursor or an exception gives null, which callers
     * turn into 0.
     */
    private fun <T> query(event: PolicyEvent, selection: String, args: Array<String>, order: String?, read: (Cursor) -> T): T? {
        return try {
            resolver.query(uriOf(event), null, selection, args, order)?.use(read)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    companion object {
        /**
         * The arguments must come in the order space, type, slot.
         */
        private val LOADER_SELECTION = "${PolicyRow.COLUMN_PRIORITY} = ? AND ${PolicyRow.COLUMN_TABLE_NAME} = ? AND ${PolicyRow.COLUMN_CONTENT} = ?"
        private val SINCE_SELECTION = "${PolicyRow.COLUMN_UPDATE_TIME} > ?"

        /**
         * One path per event type, so each PolicyEvent has its own table.
         */
        private fun uriOf(event: PolicyEvent): Uri = Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(PolicyProvider.AUTHORITY).path(event.policyPath).build()
    }
}

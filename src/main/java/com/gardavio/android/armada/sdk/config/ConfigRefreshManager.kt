/*
 * Keeps a queue of function-config ids whose cached entry has no function config and refreshes
 * them from the FunctionConfigUpdater in batches. Broadcasts caught by the inner receiver post
 * refreshRunnable on the main thread after a delay that depends on the action. refresh then fills
 * the queue from the cache when it is empty and throttles by refreshIntervalMs. It hands off to
 * drainBatch either inline or through RefreshTask on a single-thread executor. drainBatch takes at
 * most maxBatchSize ids per pass and recurses until the queue is empty, or until an error stops it
 * when retryOnFailure is off.
 */
package com.gardavio.android.armada.sdk.config

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.ArmadaLog
import com.torrevio.slice.cut.asmr.StringFog
import java.util.Arrays
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

internal class ConfigRefreshManager(
        context: Context,
        private val configSource: FunctionConfigUpdater) {

    /**
     * Receivers are registered on the application context so they are not tied to the lifetime of
     * the context passed in.
     */
    private val appContext: Context = context.applicationContext

    /**
     * All scheduling goes through this handler, so refresh starts on the main thread;
     * removeCallbacks before each post keeps at most one refresh pending.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @VisibleForTesting
    val receiver: BroadcastReceiver = ActionReceiver()

    // Tracking for refresh

    var lastRefreshTime = 0L

    /**
     * A copy-on-write set stores duplicate ids once, and its iterators work on snapshots, so
     * draining on the executor thread does not fail while the main thread adds ids.
     */
    val queuedIds = CopyOnWriteArraySet<Int>()

    /**
     * Rebuilt by every drainBatch call with maxBatchSize slots; slots past the ids taken stay null
     * and are skipped.
     */
    lateinit var batchIds: Array<Int?>

    var lastAction: String? = null

    @VisibleForTesting
    val refreshRunnable: Runnable = Runnable { refresh() }

    init {
        registerReceivers()
    }

    fun refresh() {
        // The queue is refilled from the cache only when it is empty, so ids left over from an
        // earlier run are served first.
        if (queuedIds.isEmpty()) {
            val configCache = configSource.configCache
            if (ArmadaManager.sDebugMode) {
                ArmadaLog.instance.infoTagged(TAG, StringFog.decrypt("") + configCache)
            }
            if (configCache.isEmpty()) {
                return
            }
            for ((id, functionConfig) in configCache) {
                // An id is queued when its entry is null or carries no function config; e.g. cache
                // {1: entry with config, 2: null} queues only 2.
                if (functionConfig == null || functionConfig.functionConfig == null) {
                    queuedIds.add(id)
                }
            }
        }

        // With the 120000 ms interval, a call 90 s after the last run returns here, and any queued
        // ids wait for a later call.
        if (System.currentTimeMillis() - lastRefreshTime < refreshIntervalMs) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLog.instance.infoTagged(TAG, StringFog.decrypt(""))
            }
            return
        }

        if (queuedIds.isEmpty()) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLog.instance.infoTagged(TAG, StringFog.decrypt(""))
            }
            return
        }

        // Stamped before draining, so the interval counts from the start of a run even when the
        // drain reports errors.
        lastRefreshTime = System.currentTimeMillis()

        if (runSynchronously) {
            drainBatch()
        } else {
            RefreshTask().executeOnExecutor(executor)
        }
    }

    /** Drains batches from the queue, returning whether the last batch had errors.  */
    fun drainBatch(): Boolean {
        // Example with maxBatchSize 2 and queue {4, 7, 9}: this pass takes 4 and 7 and leaves 9,
        // then the recursive call handles 9 with batch [9, null].
        batchIds = arrayOfNulls(maxBatchSize)
        // Take up to maxBatchSize queued ids, then remove them from the queue.
        val iterator = queuedIds.iterator()
        val drainCompletedIds = mutableListOf<Int>()
        var idx = 0
        while (iterator.hasNext() && idx < maxBatchSize) {
            val id = iterator.next()
            batchIds[idx++] = id
            drainCompletedIds.add(id)
        }

        for (completedId in drainCompletedIds) {
            queuedIds.remove(completedId)
        }

        if (ArmadaManager.sDebugMode) {
            ArmadaLog.instance.infoTagged(TAG, StringFog.decrypt("")
                    + Arrays.toString(batchIds))
            ArmadaLog.instance.infoTagged(TAG, StringFog.decrypt("") + queuedIds)
        }

        var errors = false
        for (configId in batchIds) {
            if (configId == null) {
                continue
            }
            val config = configSource.refreshFunctionConfig(configId)
            // One result without a function config marks the whole batch as failed; later
            // successes in the same batch do not clear it.
            errors = errors or (config.functionConfig == null)
        }
        // Failed ids are not put back in the queue, so even with retryOnFailure on, the recursion
        // ends once the queue is empty.
        return if (errors && !retryOnFailure || queuedIds.isEmpty()) {
            // Either retry is disabled after an error or the queue is empty.
            errors
        } else drainBatch()
    }

    /**
     * Maps each broadcast to a delayed refresh of coldStartDelayMs, 500 ms, 5 s or 10 s; a repeat
     * broadcast restarts the countdown.
     */
    private inner class ActionReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (ArmadaManager.sDebugMode) {
                ArmadaLog.instance.infoTagged(TAG, StringFog.decrypt("") + action)
            }

            lastAction = action

            when (action) {
                // A refresh is scheduled only when the boolean extra is false or missing.
                StringFog.decrypt("") ->

                    if (!intent.getBooleanExtra(
                            StringFog.decrypt(""), false)) {
                        mainHandler.removeCallbacks(refreshRunnable)
                        mainHandler.postDelayed(refreshRunnable, coldStartDelayMs)
                    }

                StringFog.decrypt("") -> {
                    mainHandler.removeCallbacks(refreshRunnable)
                    mainHandler.postDelayed(refreshRunnable, 500L)
                }

                StringFog.decrypt("") -> {
                    mainHandler.removeCallbacks(refreshRunnable)
                    mainHandler.postDelayed(refreshRunnable, 5000L)
                }

                // The int extra defaults to 4, so a refresh is scheduled only when the broadcast
                // carries 3.
                StringFog.decrypt(""), StringFog.decrypt("") -> {
                    val level = intent.getIntExtra(
                            StringFog.decrypt(""),
                            4)
                    if (level == 3) {
                        mainHandler.removeCallbacks(refreshRunnable)
                        mainHandler.postDelayed(refreshRunnable, 10000L)
                    }
                }
            }
        }
    }

    /**
     * Runs one drain off the main thread and discards its result.
     */
    private inner class RefreshTask : AsyncTask<Any, Void, String>() {
        override fun doInBackground(vararg params: Any): String? {
            drainBatch()
            return null
        }
    }

    /**
     * lastRefreshTime is left as it is, so the throttle still applies after a reset.
     */
    @VisibleForTesting
    fun reset() {
        lastAction = ""
        queuedIds.clear()
    }

    /**
     * The same receiver instance is registered with five single-action filters, so one onReceive
     * serves all of them.
     */
    private fun registerReceivers() {
        var intentFilter = IntentFilter()
        intentFilter.addAction(StringFog.decrypt(""))
        appContext.registerReceiver(receiver, intentFilter)

        intentFilter = IntentFilter()
        intentFilter.addAction(StringFog.decrypt(""))
        appContext.registerReceiver(receiver, intentFilter)

        intentFilter = IntentFilter()
        intentFilter.addAction(StringFog.decrypt(""))
        appContext.registerReceiver(receiver, intentFilter)

        intentFilter = IntentFilter()
        intentFilter.addAction(StringFog.decrypt(""))
        appContext.registerReceiver(receiver, intentFilter)

        intentFilter = IntentFilter()
        intentFilter.addAction(StringFog.decrypt(""))
        appContext.registerReceiver(receiver, intentFilter)

    }

    companion object {
        private val TAG = ConfigRefreshManager::class.java.simpleName

        private const val coldStartDelayMs = 10000L
        private var refreshIntervalMs = 2 * 60 * 1000L
        private var maxBatchSize = 2

        @VisibleForTesting
        var runSynchronously = false

        var retryOnFailure = false

        /**
         * Shared by all instances, so asynchronous drains run one after another on one thread.
         */
        private val executor = Executors.newSingleThreadExecutor()
    }
}

/*
 * Runs one load cycle over an ordered list of loaders for a single placement and tells the
 * MaterialCacheController how it went. loadWithType starts every eligible loader with this object
 * as listener and arms a timeout; each loader callback or the timeout posts a re-evaluation on the
 * main looper. The re-evaluation re-sorts the units and counts available materials against the
 * threshold. It then ends the cycle (completeLoading or finishLoading) or reports a partial result
 * (notifyPartial). Callers then read stock through selectFirstReady, countAvailable, pollCachedAd
 * and fetchMaterials, and release detaches the loaders.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.gardavio.android.armada.api.MtrRqTp
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.core.ResultCollector
import com.gardavio.android.armada.request.BaseAdLoader
import com.gardavio.android.armada.utility.ArmadaLog
import com.torrevio.slice.cut.asmr.StringFog
import java.util.concurrent.CopyOnWriteArrayList

open class CacheDispatcher internal constructor(
    placement: AdSession,
    waitForLoad: Boolean,
    autoRequest: Boolean,
    timeoutSeconds: Int,
    scheduler: MaterialCacheController,
    initialUnits: List<BaseAdLoader>,
    threshold: Int,
    reportEnabled: Boolean
) : BaseAdLoader.LoadListener {

    /**
     * While true and not paused, readers stop at the first unit that is still requesting with no
     * stock, so lower-ordered units are not served ahead of it; resetAndRefresh clears it.
     */
    private var waitForLoad: Boolean = waitForLoad

    /**
     * Guards selectUnit so that scheduler.onMaterialReady fires once, for the first unit found
     * with stock.
     */
    private var resultFound: Boolean = false

    /**
     * Set by the timeout; from then on, refreshes and readers stop waiting for units still in
     * flight.
     */
    private var paused: Boolean = false

    private val reportEnabled: Boolean = reportEnabled

    private val handler: Handler = Handler(Looper.getMainLooper())

    init {
        // Each unit's priority becomes its index in the list as passed in, before any sorting.
        for (i in 0 until initialUnits.size) {
            initialUnits[i].priority = i
        }
        for (unit in initialUnits) {
            unit.autoRequest = autoRequest
        }
    }

    /**
     * All five loader callbacks share one path: queue a re-evaluation on the main looper.
     */
    override fun onEcpmReady() {
        scheduleRefresh()
    }

    override fun onMaterialsFailed() {
        scheduleRefresh()
    }

    override fun onPartialReady() {
        scheduleRefresh()
    }

    override fun onEcpmFailed() {
        scheduleRefresh()
    }

    override fun onMaterialsReady() {
        scheduleRefresh()
    }

    internal var placement: AdSession = placement

    private val timeoutSeconds: Int = timeoutSeconds

    internal var scheduler: MaterialCacheController = scheduler

    private val threshold: Int = threshold

    private var ready: Boolean = false

    /**
     * Sorting never reorders this list in place; a sorted copy replaces the whole reference.
     */
    internal var units: CopyOnWriteArrayList<BaseAdLoader> = CopyOnWriteArrayList(initialUnits)

    // Runs when the load timeout expires.
    private val blockRefreshDelay: Runnable = Runnable {
        // Only acts on a cycle still running: it pauses waiting, re-sorts and evaluates without
        // force. dispatchState may end the cycle by clearing running, so the second check calls
        // scheduler.showNext only if the result was partial or empty. reportStats runs in either
        // case.
        if (running) {
            paused = true
            val list = ArrayList(units)
            list.sort()
            units = CopyOnWriteArrayList(list)
            dispatchState(false)
            reportStats()
        }
        if (running) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLog.errorFor(
                    placement,
                    StringFog.decrypt("") + joinUnitNames() + StringFog.decrypt("")
                )
            }

            scheduler.showNext(this)
        }
    }

    private var selectedIndex = -1
    private var selectedType: String = ""
    private var selectedPosition = -1
    private var lastTypeName: String = ""

    /**
     * Set only through setReady and cleared by resetAndRefresh; nothing else here reads it.
     */
    fun isReady(): Boolean = ready

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    fun isRunning(): Boolean = running

    fun getTimeoutSeconds(): Int = timeoutSeconds

    fun getSelectedIndex(): Int = selectedIndex

    fun getSelectedType(): String = selectedType

    fun getSelectedPosition(): Int = selectedPosition

    fun getLastTypeName(): String = lastTypeName

    internal fun resetAndRefresh() {
        // Posted to the main looper so it runs in order with the refresh and timeout tasks;
        // clearing waitForLoad makes later refreshes use dispatchState instead of
        // dispatchSequential.
        handler.post {
            this.waitForLoad = false
            this.ready = false
            if (ArmadaManager.sDebugMode) {
                ArmadaLog.warnFor(this.placement, this.joinUnitNames() + StringFog.decrypt(""))
            }
            this.dispatchState(true)
        }
    }

    private fun buildDescriptor(): String {
        return placement.spaceId.toString() + StringFog.decrypt("") + scheduler.configVersion
    }

    private fun notifyFinished() {
        if (ArmadaManager.sDebugMode) {
            ArmadaLog.errorFor(
                placement,
                StringFog.decrypt("") + joinUnitNames() + StringFog.decrypt("")
            )
        }
        // Reached only through selectUnit, so it runs at most once while resultFound stays true.
        scheduler.onMaterialReady(this)
    }

    private fun finishLoading(force: Boolean) {
        if (ArmadaManager.sDebugMode) {
            ArmadaLog.errorFor(
                placement,
                StringFog.decrypt("") + joinUnitNames() + StringFog.decrypt("")
            )
        }
        // Clearing running and cancelling the timeout ends the cycle, so later callbacks and the
        // timeout no longer act.
        running = false
        handler.removeCallbacks(blockRefreshDelay)
        scheduler.showNextOrRetry(this, force)
    }

    private fun completeLoading(force: Boolean) {
        if (ArmadaManager.sDebugMode) {
            ArmadaLog.warnFor(
                placement,
                StringFog.decrypt("") + joinUnitNames() + StringFog.decrypt("")
            )
        }
        running = false
        handler.removeCallbacks(blockRefreshDelay)
        scheduler.onMaterialStateChanged(this, force)
    }

    private fun notifyPartial(force: Boolean) {
        if (ArmadaManager.sDebugMode) {
            ArmadaLog.warnFor(
                placement,
                StringFog.decrypt("") + joinUnitNames() + StringFog.decrypt("")
            )
        }
        // Unlike the two ending paths, this leaves running set and the timeout armed, so later
        // callbacks can still complete the cycle.
        scheduler.closeMaterial(this, force)
    }

    private fun scheduleRefresh() {
        handler.post {
            // Acts only while a cycle runs, and only once paused or isAllDone reports no pending
            // ecpm requests.
            if (this.running && (this.paused || isAllDone())) {
                val list = ArrayList(this.units)
                list.sort()
                this.units = CopyOnWriteArrayList<BaseAdLoader>(list)
                if (this.waitForLoad && !this.paused) {
                    this.dispatchSequential()
                } else {
                    this.dispatchState(false)
                }
            }
        }
    }

    private fun isAllDone(): Boolean {
        // With reporting disabled, ecpm requests are never waited for.
        if (!reportEnabled) {
            return true
        }
        for (unit in units) {
            if (unit.ecpmRequested) {
                return false
            }
        }
        return true
    }

    private fun selectUnit(unit: BaseAdLoader, position: Int) {
        if (!resultFound) {
            resultFound = true
            selectedIndex = position
            selectedType = unit.requestTag
            notifyFinished()
        }
    }

    private fun recordLastUnit(unit: BaseAdLoader, position: Int) {
        // Overwritten on each call, so it ends at the last unit with stock that the caller
        // visited.
        lastTypeName = unit.requestTag
        selectedPosition = position
    }

    /**
     * Example with threshold 3: counts [0 requesting, 2, 1] total 3 and complete. Counts [0
     * requesting, 2, 0] give 2 with a unit in flight, so the result is partial. Counts [1, 0] with
     * nothing requesting finish below threshold. Zero stock while a unit is still requesting
     * triggers nothing.
     */
    private fun dispatchState(force: Boolean) {
        val size = units.size
        var totalCount = 0
        var anyRequesting = false
        for (index in 0 until size) {
            val unit = units[index]
            if (unit.availableCount > 0) {
                selectUnit(unit, index)
                recordLastUnit(unit, index)
                totalCount += unit.availableCount
            }
            if (unit.isRequesting) {
                anyRequesting = true
            }
        }
        if (totalCount >= threshold) {
            if (ArmadaManager.sDebugMode) {
                ArmadaLog.infoFor(placement, totalCount.toString() + StringFog.decrypt(""))
            }
            completeLoading(force)
        } else {
            if (!anyRequesting) {
                finishLoading(force)
            } else if (totalCount > 0) {
                notifyPartial(force)
            }
        }
    }

    // Walks the units in order and stops at the first one still requesting or once the threshold is met.
    private fun dispatchSequential() {
        // Example with threshold 2 and units [1 ready, requesting with 1, 3 ready]: unit 0 is
        // selected (sum 1), unit 1 stops the walk (sum 2, in flight). The tail loop's selectUnit
        // calls do nothing because a unit was already selected. The result is notifyPartial; the
        // threshold is not checked while a unit is in flight.
        val size = units.size
        // Stays at size when the walk ends without a break, so the tail loop below does nothing.
        var waitIndex = size
        var waitingCount = 0
        var inFlight = false
        for (i in 0 until size) {
            val unit = units[i]
            if (unit.isRequesting) {
                waitIndex = i
                waitingCount += unit.availableCount
                inFlight = true
                break
            }
            if (unit.availableCount > 0) {
                selectUnit(unit, i)
                recordLastUnit(unit, i)
                waitingCount += unit.availableCount
                if (waitingCount >= threshold) {
                    waitIndex = i
                    break
                }
            }
        }
        for (i in waitIndex until size) {
            val unit = units[i]
            if (unit.availableCount > 0) {
                selectUnit(unit, i)
            }
        }
        if (!inFlight) {
            if (waitingCount >= threshold) {
                if (ArmadaManager.sDebugMode) {
                    ArmadaLog.infoFor(placement, waitingCount.toString() + StringFog.decrypt(""))
                }
                completeLoading(false)
            } else {
                finishLoading(false)
            }
        } else if (waitingCount > 0) {
            notifyPartial(false)
        }
    }

    private var running: Boolean = false

    internal var started: Boolean = false

    fun load(context: Context, discover: Boolean) {
        loadWithType(context, discover, MtrRqTp.RT, null)
    }

    open fun loadWithType(
        context: Context,
        discover: Boolean,
        loadType: MtrRqTp,
        attachment: Map<String, Any>?
    ) {
        // Ignores calls while a cycle is already running; started stays true even after release.
        if (!running) {
            running = true
            started = true
            var activeCount = 0
            for (unit in units) {
                // A unit is skipped if its type can't work, if it reports a not-met condition, or,
                // in discover mode, if it is disabled.
                if (!unit.loaderType.canWork()) {
                    continue
                }
                val blockReason = unit.notMetCondition
                if (blockReason != null) {
                    if (ArmadaManager.sDebugMode) {
                        ArmadaLog.warnFor(placement, unit.requestTag + StringFog.decrypt("") + blockReason)
                    }
                    continue
                }
                if (discover && !unit.enabled) {
                    if (ArmadaManager.sDebugMode) {
                        ArmadaLog.warnFor(placement, unit.requestTag + StringFog.decrypt(""))
                    }
                    continue
                }
                activeCount++
                unit.dispatchListener(this)
                unit.loadAsync(context, loadType, discover, attachment)
            }
            // Cancelling first keeps a single timeout pending; timeoutSeconds * 1000L is computed
            // as a Long.
            handler.removeCallbacks(blockRefreshDelay)
            if (activeCount > 0) {
                handler.postDelayed(blockRefreshDelay, timeoutSeconds * 1000L)
            } else {
                // With no unit started, the cycle ends at once and the scheduler is asked to move
                // on.
                running = false
                scheduler.showNextOrRetry(this, false)
            }
        }
    }

    fun selectFirstReady(): Boolean {
        for (index in 0 until units.size) {
            val unit = units[index]
            // The first unit, in order, decides the result: one still loading with no stock blocks
            // while waiting, and one with stock succeeds. Returns false with no status update if
            // no unit has stock.
            if (unit.isRequesting && unit.availableCount == 0 && waitForLoad && !paused) {
                CacheStateRecorder.updateStatus(
                    placement.spaceId,
                    CacheStateRecorder.CacheStatus.CACHE_STATUS_REQUESTING
                )
                return false
            }
            if (unit.availableCount > 0) {
                recordLastUnit(unit, index)
                CacheStateRecorder.updateStatus(
                    placement.spaceId,
                    CacheStateRecorder.CacheStatus.CACHE_STATUS_SUCCESS
                )
                return true
            }
        }
        return false
    }

    fun pollCachedAd(): BaseMaterial? {
        if (selectFirstReady()) {
            // Takes the first unit with stock whose peekMaterial is non-null, skipping units that
            // return null.
            return units
                .asSequence()
                .filter { it.availableCount > 0 }
                .mapNotNull { it.peekMaterial() }
                .firstOrNull()
        }
        return null
    }

    fun countAvailable(): Int {
        var total = 0
        for (unit in units) {
            total += unit.availableCount
            // Example while waiting: counts [2, 1 requesting, 4] give 3, because the requesting
            // unit's own stock is counted before stopping.
            if (unit.isRequesting && waitForLoad && !paused) {
                break
            }
        }
        return total
    }

    fun fetchMaterials(
        context: Context,
        count: Int,
        collector: ResultCollector,
        deduplicator: MaterialDeduplicator
    ): List<BaseMaterial> {
        val result = mutableListOf<BaseMaterial>()
        var readyIndex: Int
        var ready = false
        // First pass decides whether to poll at all: true once stock reaches count, or when the
        // end of the list is reached without a blocking unit, even if stock is short.
        run {
            var found = 0
            var index = 0
            while (true) {
                if (index >= units.size) {
                    ready = true
                    break
                }
                val unit = units[index]
                if (unit.isRequesting && unit.availableCount == 0 && waitForLoad && !paused) {
                    break
                }
                if (unit.availableCount > 0) {
                    found += unit.availableCount
                    if (ArmadaManager.sDebugMode) {
                        ArmadaLog.infoFor(
                            placement,
                            StringFog.decrypt("") + count + StringFog.decrypt("") + unit.requestTag
                        )
                    }
                    if (found >= count) {
                        ready = true
                        break
                    }
                }
                index++
            }
        }
        if (ready) {
            val size = units.size
            readyIndex = 0
            while (readyIndex < size) {
                val unit = units[readyIndex]
                if (unit.availableCount > 0) {
                    // Asks each unit only for the remainder still needed, so the result normally
                    // holds no more than count, but it can hold fewer.
                    val ads = unit.pollMaterials(context, count - result.size, deduplicator)
                    for (ad in ads) {
                        collector.record(unit, ad)
                        // slotIndex receives the total unit count and retryCount the unit's index,
                        // as written.
                        ad.slotIndex = size
                        ad.retryCount = readyIndex
                        ad.sourceTag = unit.requestTag
                    }
                    result.addAll(ads)
                }
                if (result.size >= count) {
                    break
                }
                readyIndex++
            }
        }
        return result
    }

    fun release() {
        // Detaching listeners first stops later loader callbacks from reaching this object.
        for (unit in units) {
            unit.dispatchListener(null)
        }
        handler.removeCallbacks(blockRefreshDelay)
        running = false
    }

    fun getUnitCount(): Int = units.size

    fun hasStarted(): Boolean {
        return started
    }

    fun buildCacheKey(): String? {
        if (!reportEnabled) {
            return null
        }
        // Sorts a copy so the order of units is unchanged; an empty list yields an empty string.
        val sortedUnits = ArrayList(units)
        sortedUnits.sort()
        var result = ""
        for (index in sortedUnits.indices) {
            val unit = sortedUnits[index]
            // Each entry is type name, placement key and ecpm joined by fieldSeparator;
            // entrySeparator goes only between entries.
            result += unit.loaderType.getTypeName() + fieldSeparator + unit.placementKey + fieldSeparator + unit.ecpm.toString()
            if (index < sortedUnits.size - 1) {
                result += entrySeparator
            }
        }
        return result
    }

    private fun joinUnitNames(): String {
        // Used only in debug log messages; each request tag is prefixed with a space.
        var s = StringFog.decrypt("")
        for (unit in units) {
            s = "$s ${unit.requestTag}"
        }
        return "$s${StringFog.decrypt("")}"
    }

    private fun reportStats() {
        val requestingTypes = ArrayList<String>()
        var readyCount = 0
        var selectFinished = false
        var noneRequesting = true

        for (unit in units) {
            readyCount += unit.availableCount
            // A requesting unit counts only while no non-requesting unit with stock has been seen.
            // selectFinished marks that a unit in flight was ahead of the stock.
            if (unit.isRequesting && noneRequesting) {
                selectFinished = true
                requestingTypes.add(unit.loaderType.getTypeName())
            } else if (unit.availableCount > 0) {
                noneRequesting = false
            }
        }

        // Recording is skipped when sDataCollect is null; the first flag is true only when the
        // threshold is met and no in-flight unit came before the stock.
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), mapOf(
            StringFog.decrypt("") to placement.spaceId,
            StringFog.decrypt("") to threshold,
            StringFog.decrypt("") to timeoutSeconds,
            StringFog.decrypt("") to units.size,
            StringFog.decrypt("") to readyCount,
            StringFog.decrypt("") to (if (!selectFinished && readyCount >= threshold) true else false),
            StringFog.decrypt("") to (if (readyCount >= threshold) true else false),
            StringFog.decrypt("") to "$requestingTypes"
        ))
    }

    companion object {
        /**
         * Shared by all instances; used only by buildCacheKey.
         */
        private var fieldSeparator: String = StringFog.decrypt("")
        private var entrySeparator: String = StringFog.decrypt("")
    }
}

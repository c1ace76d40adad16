/*
 * Records what happened to one ad impression: identifiers and location filled in by Updater, three
 * small state machines, and four ToggleTimer stopwatches. Updater.applyEvent is the driver: each
 * incoming EventInfo is checked against the tracker's slot and its view, click and close flags,
 * which advances the states and starts or stops the matching timer. The timers add up running time
 * across repeated start/stop cycles and count restarts.
 */
package com.gardavio.android.armada.sdk.impression

import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.android.armada.utility.TimeUtils
import com.torrevio.slice.cut.asmr.StringFog

/**
 * Tracks the state and timings of an impression.
 */
class ImpressionTracker {

    /**
     * The states form a one-way machine: UNSET moves to VISIBLE or HIDDEN on the first event,
     * either of those moves to CLICKED when the tracked condition flips, and CLICKED never changes
     * again, so it marks a value that changed at least once.
     */
    companion object {
        private const val STATE_UNSET = -1
        private const val STATE_HIDDEN = 0
        private const val STATE_VISIBLE = 1
        private const val STATE_CLICKED = 2
    }

    var shown = false
    var clicked = false
    var sent = false
    var closed = false

    var viewTime = 0L
    /**
     * Set once in init from wall-clock time, while the timers read TimeUtils.now().
     */
    var createTime: Long
    var duration = 0L
    var retryCount = 0
    var location: String? = null
    var province: String? = null
    var ip: String? = null

    var searchId: String? = null // search id
    var sourceId = 0 // ad source id
    var sspId = 0 // ssp provider
    var placementId: String? = null // placement id

    var requestId: String? = null
    var elapsed = 0L
    var slotIndex = 0
    var status = -1

    /**
     * Each holds one of the STATE_ constants and stays at STATE_UNSET until the first applyEvent.
     */
    var shownState = STATE_UNSET
    var clickedState = STATE_UNSET
    var closedState = STATE_UNSET

    var viewTimer = ToggleTimer()
    var clickTimer = ToggleTimer()
    var downloadTimer = ToggleTimer()
    var closeTimer = ToggleTimer()

    init {
        createTime = System.currentTimeMillis()
    }

    /**
     * Stopwatch that can be started and stopped repeatedly; totalTime sums every running interval
     * and count counts restarts.
     */
    class ToggleTimer {
        private var startTime = 0L
        /**
         * Null until the first setRunning call, which lets the first start be told apart from a
         * restart.
         */
        private var lastState: Boolean? = null
        var count: Int = 0
            private set
        private var totalTime = 0L

        constructor()
        /**
         * Restores an earlier total and count; lastState stays null, so the next start is treated
         * as the first and does not bump count.
         */
        constructor(totalTime: Long, count: Int) {
            this.totalTime = totalTime
            this.count = count
        }

        fun setRunning(running: Boolean) {
            // Repeated calls with the same value are ignored, so a second start does not reset
            // startTime and a second stop adds nothing.
            if (lastState != null && lastState == running) {
                return
            }

            val now = TimeUtils.now()

            if (running) {
                startTime = now
                // Only a start that follows an earlier call is counted: true, false, true gives
                // count 1, and false, true also gives 1.
                if (lastState != null) {
                    ++count
                }
            } else if (startTime > 0L) {
                val diff = now - startTime
                // Non-positive differences are dropped, so a clock that steps back cannot shrink
                // the total.
                if (diff > 0) {
                    totalTime += diff
                }
                startTime = 0
            }

            lastState = running
        }

        /**
         * While running, folds the time since startTime into totalTime and moves startTime
         * forward, so a later stop or call adds only what comes after. Example: start at 1000,
         * call at 1300 gives 300; a stop at 1500 then adds 200, for 500.
         */
        fun getTotalTime(): Long {
            if (startTime > 0L) {
                val now = TimeUtils.now()
                val diff = now - startTime
                if (diff > 0) {
                    totalTime += diff
                }
                if (lastState == true) {
                    startTime = TimeUtils.now()
                }
            }
            return totalTime
        }
    }

    /**
     * Joins the status, state, flag, timing and SSP fields with separators from StringFog.decrypt;
     * location, province, ip, requestId, elapsed, slotIndex and the timers are left out.
     */
    override fun toString(): String {
        return StringFog.decrypt("") + status + StringFog.decrypt("") +
                shownState + StringFog.decrypt("") +
                clickedState + StringFog.decrypt("") +
                closedState + StringFog.decrypt("") +
                shown + StringFog.decrypt("") +
                clicked + StringFog.decrypt("") +
                sent + StringFog.decrypt("") +
                closed + StringFog.decrypt("") +
                viewTime + StringFog.decrypt("") +
                createTime + StringFog.decrypt("") +
                duration + StringFog.decrypt("") +
                retryCount + StringFog.decrypt("") +
                searchId + StringFog.decrypt("") + StringFog.decrypt("") +
                sourceId + StringFog.decrypt("") +
                sspId + StringFog.decrypt("") +
                placementId + StringFog.decrypt("") + StringFog.decrypt("")
    }

    object Updater {
        /**
         * Updates [ImpressionTracker] with where the user was when the material was shown
         */
        fun applyLocation(tracker: ImpressionTracker, location: String?, province: String?, ip: String?) {
            tracker.location = location
            tracker.province = province
            tracker.ip = ip
        }

        /**
         * Updates [ImpressionTracker] info with [info]
         */
        fun applySspInfo(tracker: ImpressionTracker, info: SSPInfo) {
            tracker.searchId = info.searchId
            tracker.sourceId = info.sourceId
            tracker.sspId = info.sspId
            tracker.placementId = info.placementId
        }

        /**
         * Updates [ImpressionTracker] data info with [requestId], [slotIndex], [startTime]
         */
        fun applyRequest(tracker: ImpressionTracker, requestId: String?, slotIndex: Int, startTime: Long) {
            tracker.requestId = requestId
            tracker.slotIndex = slotIndex
            // elapsed uses TimeUtils.now(), so startTime must come from the same clock; startTime
            // 1000 with now 1250 gives 250.
            tracker.elapsed = TimeUtils.now() - startTime
        }

        /**
         * Applies [event] to [tracker] for [slotIndex]
         */
        fun applyEvent(tracker: ImpressionTracker, event: ImpressionEventModel.EventInfo, slotIndex: Int) {
            // Each helper writes its own fields (closedState and viewTimer, shownState and
            // clickTimer, clickedState and downloadTimer, shown, closeTimer), so the call order
            // does not change which fields end up set.
            updateClosedState(tracker, event, slotIndex)
            updateShownState(tracker, event)
            updateClickedState(tracker, event)
            updateViewed(tracker, event, slotIndex)
            updateCloseTimer(tracker, event)
        }

        private fun updateShownState(tracker: ImpressionTracker, event: ImpressionEventModel.EventInfo) {
            val visible = ImpressionEventModel.EventType.VISIBLE
            val hidden = ImpressionEventModel.EventType.HIDDEN

            // Example: events visible, visible, hidden give VISIBLE, VISIBLE, CLICKED; a first
            // event with any viewState other than VISIBLE starts at HIDDEN.
            if (tracker.shownState == STATE_UNSET) {
                tracker.shownState = if (event.viewState == visible) STATE_VISIBLE else STATE_HIDDEN
            } else if (tracker.shownState == STATE_HIDDEN) {
                tracker.shownState = if (event.viewState == visible) STATE_CLICKED else STATE_HIDDEN
            } else if (tracker.shownState == STATE_VISIBLE) {
                tracker.shownState = if (event.viewState == hidden) STATE_CLICKED else STATE_VISIBLE
            }

            // clickTimer follows visibility: it runs while the view is VISIBLE and stops on
            // HIDDEN; other viewState values leave it as it is.
            if (event.viewState == visible) {
                tracker.clickTimer.setRunning(true)
            } else if (event.viewState == hidden) {
                tracker.clickTimer.setRunning(false)
            }
        }

        private fun updateClickedState(tracker: ImpressionTracker, event: ImpressionEventModel.EventInfo) {
            val clicked = ImpressionEventModel.EventType.CLICKED
            val notClicked = ImpressionEventModel.EventType.NOT_CLICKED

            // Same machine as shownState but keyed on clickState: a first CLICKED maps to
            // STATE_VISIBLE, and a later NOT_CLICKED turns it into STATE_CLICKED.
            if (tracker.clickedState == STATE_UNSET) {
                tracker.clickedState = if (event.clickState == clicked) STATE_VISIBLE else STATE_HIDDEN
            } else if (tracker.clickedState == STATE_HIDDEN) {
                tracker.clickedState = if (event.clickState == clicked) STATE_CLICKED else STATE_HIDDEN
            } else if (tracker.clickedState == STATE_VISIBLE) {
                tracker.clickedState = if (event.clickState == notClicked) STATE_CLICKED else STATE_VISIBLE
            }

            // downloadTimer runs from a CLICKED event until a NOT_CLICKED event.
            if (event.clickState == clicked) {
                tracker.downloadTimer.setRunning(true)
            } else if (event.clickState == notClicked) {
                tracker.downloadTimer.setRunning(false)
            }
        }

        private fun updateClosedState(tracker: ImpressionTracker, event: ImpressionEventModel.EventInfo, slotIndex: Int) {
            // Slot 0 skips closed-state and view-timer handling entirely.
            if (slotIndex != 0) {
                if (tracker.closedState == STATE_UNSET) {
                    // Here the tracked condition is whether the event refers to this tracker's
                    // slot.
                    tracker.closedState = if (event.slotIndex == slotIndex) STATE_VISIBLE else STATE_HIDDEN
                } else if (tracker.closedState == STATE_HIDDEN) {
                    tracker.closedState = if (event.slotIndex == slotIndex) STATE_CLICKED else STATE_HIDDEN
                } else if (tracker.closedState == STATE_VISIBLE) {
                    tracker.closedState = if (event.slotIndex != slotIndex) STATE_CLICKED else STATE_VISIBLE
                }

                // A close on this slot takes priority over a matching slotIndex, so an event
                // carrying both stops viewTimer.
                if (event.closedSlotIndex == slotIndex) {
                    tracker.viewTimer.setRunning(false)
                } else if (event.slotIndex == slotIndex) {
                    tracker.viewTimer.setRunning(true)
                }
            }
        }

        private fun updateViewed(tracker: ImpressionTracker, event: ImpressionEventModel.EventInfo, slotIndex: Int) {
            // shown latches: once true it is never cleared here, and it needs visible, clicked and
            // this slot all in the same event.
            if (!tracker.shown) {
                tracker.shown = event.viewState == ImpressionEventModel.EventType.VISIBLE &&
                        event.clickState == ImpressionEventModel.EventType.CLICKED &&
                        event.slotIndex == slotIndex
            }
        }

        private fun updateCloseTimer(tracker: ImpressionTracker, event: ImpressionEventModel.EventInfo) {
            // closeTimer runs from STARTED to STOPPED; other closeState values leave it unchanged.
            if (event.closeState == ImpressionEventModel.EventType.STOPPED) {
                tracker.closeTimer.setRunning(false)
            } else if (event.closeState == ImpressionEventModel.EventType.STARTED) {
                tracker.closeTimer.setRunning(true)
            }
        }

    }
}

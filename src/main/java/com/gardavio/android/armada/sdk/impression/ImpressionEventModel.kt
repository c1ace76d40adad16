/*
 * A singleton built together with its companion object. Its init registers it once with
 * ImpressionMonitor. Pushed updates and getCurrentEvent go through the same toEvent mapping, so
 * both give the same EventInfo for the same state.
 */
package com.gardavio.android.armada.sdk.impression

import java.util.Observable
import java.util.Observer

/**
 * The app-wide state that impressions are judged by: which activity shows, whether it is visible,
 * clicked or closed. It follows [ImpressionMonitor]; observers get each new [EventInfo].
 */
class ImpressionEventModel private constructor() : Observable(), Observer {

    enum class EventType {
        VISIBLE,
        HIDDEN,
        CLICKED,
        NOT_CLICKED,
        STARTED,
        STOPPED
    }

    /** One state of the app. */
    class EventInfo {
        /** Hash of the activity the state is about. */
        var activityHash: Int = 0
        /** Hash of the activity where the event happened. */
        var eventHash: Int = 0
        /**
         * A new EventInfo reads hidden, not clicked and stopped until toEvent sets it.
         */
        var viewState: EventType = EventType.HIDDEN
        var clickState: EventType = EventType.NOT_CLICKED
        var closeState: EventType = EventType.STOPPED
        /**
         * toEvent fills this with the resumed activity id, the same value as activityHash. It
         * fills closedSlotIndex with the paused activity id.
         */
        var slotIndex: Int = 0
        var closedSlotIndex: Int = 0

        override fun toString(): String {
            return "$activityHash/$eventHash $viewState $clickState $closeState $slotIndex/$closedSlotIndex"
        }
    }

    companion object {
        /**
         * Built eagerly, so the monitor gains exactly one observer for the life of the process.
         */
        private val instance = ImpressionEventModel()

        @JvmStatic
        fun getInstance(): ImpressionEventModel = instance

        @JvmStatic
        fun isDebugEnabled(): Boolean = com.gardavio.android.armada.sdk.ArmadaManager.sDebugMode

        @JvmStatic
        fun getTag(): String = ImpressionEventModel::class.java.simpleName

        /**
         * The monitor's state as an event: the screen decides visible, the lock screen clicked, the
         * network started; the resumed activity is the one shown, the destroyed one ends its
         * impressions.
         */
        private fun toEvent(state: ImpressionMonitor.ImpressionState): EventInfo {
            // Each state is set only on an exact match with the monitor's constant. VISIBLE needs
            // secondaryActiveState, CLICKED needs tertiaryInactiveState and STARTED needs
            // activeState; any other value gives the opposite state.
            val event = EventInfo()
            event.activityHash = state.resumedActivityId
            event.eventHash = state.destroyedActivityId
            event.slotIndex = state.resumedActivityId
            event.closedSlotIndex = state.pausedActivityId
            event.viewState = if (state.secondaryState == ImpressionMonitor.secondaryActiveState) EventType.VISIBLE else EventType.HIDDEN
            event.clickState = if (state.tertiaryState == ImpressionMonitor.tertiaryInactiveState) EventType.CLICKED else EventType.NOT_CLICKED
            event.closeState = if (state.primaryState == ImpressionMonitor.activeState) EventType.STARTED else EventType.STOPPED
            return event
        }
    }

    var location: String? = null
    var province: String? = null
    var ip: String? = null

    init {
        ImpressionMonitor.instance.addObserver(this)
    }

    /**
     * Builds a new EventInfo on each call, so callers may change it freely.
     */
    fun getCurrentEvent(): EventInfo = toEvent(ImpressionMonitor.instance.state)

    /** Hands each new state of the monitor on to the observers. */
    override fun update(o: Observable?, arg: Any?) {
        // An argument that isn't an ImpressionState is dropped without notifying anyone.
        // setChanged has to come before notifyObservers, because java.util.Observable sends
        // nothing without it.
        val state = arg as? ImpressionMonitor.ImpressionState ?: return
        setChanged()
        notifyObservers(toEvent(state))
    }
}

package com.gardavio.android.armada.sdk.impression

import java.util.Observable

/**
 * The app-wide state that impressions are judged by: which activity shows, whether it is visible,
 * clicked or closed. Observers get each new [EventInfo].
 */
class ImpressionEventModel private constructor() : Observable() {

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
        var viewState: EventType = EventType.HIDDEN
        var clickState: EventType = EventType.NOT_CLICKED
        var closeState: EventType = EventType.STOPPED
        var slotIndex: Int = 0
        var closedSlotIndex: Int = 0

        override fun toString(): String {
            return "$activityHash/$eventHash $viewState $clickState $closeState $slotIndex/$closedSlotIndex"
        }
    }

    companion object {
        private val instance = ImpressionEventModel()

        @JvmStatic
        fun getInstance(): ImpressionEventModel = instance

        @JvmStatic
        fun isDebugEnabled(): Boolean = com.gardavio.android.armada.sdk.ArmadaManager.sDebugMode

        @JvmStatic
        fun getTag(): String = ImpressionEventModel::class.java.simpleName
    }

    @Volatile
    private var currentEvent = EventInfo()

    var location: String? = null
    var province: String? = null
    var ip: String? = null

    fun getCurrentEvent(): EventInfo = currentEvent

    /** Makes the event the current state and tells the observers. */
    fun publish(event: EventInfo) {
        currentEvent = event
        setChanged()
        notifyObservers(event)
    }
}

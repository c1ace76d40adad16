/*
 * Collects touch data from the main screen: each touch becomes a MotionEventInfo in the current
 * gesture. On UP or CANCEL, the gesture is saved as one AtData through the processor. init must
 * run before get() returns a helper. The screen must pass every touch, from DOWN onward, to
 * collectMainPageInfo. The static helpers supply proxy and bandwidth values, and the battery
 * receiver registered by init keeps the battery level.
 */
package com.dorvitec.business.atc

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.view.MotionEvent
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

/**
 * Anti-cheat collection: turns the main screen's touches into [AtData] records (one per gesture,
 * from the first finger down to the last finger up) and hands them to the [AntiCheatProcessor],
 * which stores and uploads them.
 */
class AntiCheatHelper private constructor() {

    companion object {
        /** [AtData.type] of the records of the main screen's touches. */
        const val TYPE_MAIN_PAGE = 1

        /**
         * Set once by init. Until then, get() returns null.
         */
        private var sInstance: AntiCheatHelper? = null

        /** At the app's start: creates the helper and its processor, and follows the battery. */
        fun init(context: Context) {
            // Repeated init calls do nothing, so only one battery receiver is ever registered.
            if (sInstance == null) {
                sInstance = AntiCheatHelper()
                // The battery-changed broadcast is sticky, so the receiver gets the current level
                // as soon as it is registered.
                context.registerReceiver(WKBaseBatteryReceiver(), IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            }
        }

        fun get(): AntiCheatHelper? = sInstance

        /** The HTTP proxy that the device is set to (host:port), or an empty string. */
        fun getProxy(): Any {
            // Reads the JVM's proxy properties. With no host the result is empty. For example,
            // host "proxy" and port 8080 give "proxy:8080", and a host with no port gives
            // "proxy:".
            val host = System.getProperty("http.proxyHost")
            return if (host.isNullOrEmpty()) "" else host + ":" + System.getProperty("http.proxyPort").orEmpty()
        }

        /** The active network's downstream bandwidth, or 0 offline (and before API 23). */
        fun getLinkDownstreamBandwidthKbps(): Int {
            // activeNetwork needs API 23.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return 0
            val manager = wwkk.app().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // When there is no active network the capabilities are null, and the result is 0.
            return manager.getNetworkCapabilities(manager.activeNetwork)?.linkDownstreamBandwidthKbps ?: 0
        }
    }

    private val processor = AntiCheatProcessor()
    /**
     * The touches of the gesture in progress. The list is replaced, not cleared, after a save,
     * because the saved AtData keeps a reference to it.
     */
    private var gesture = ArrayList<MotionEventInfo>()
    /**
     * Whether any MOVE came since the last DOWN. It decides whether the UP is a tap.
     */
    private var moved = false

    /** Whether a finger moved on the main screen since the last upload check. */
    @Volatile
    var isMoveInSection = false
        private set

    /**
     * Only a later MOVE sets the flag again.
     */
    fun resetMoveState() {
        isMoveInSection = false
    }

    /** Called with each touch that the main screen dispatches. */
    fun collectMainPageInfo(ev: MotionEvent) {
        // actionMasked strips the pointer index, so a second finger's POINTER_DOWN and POINTER_UP
        // are added to the gesture without starting or ending it.
        val action = ev.actionMasked
        if (action == MotionEvent.ACTION_DOWN) {
            gesture = ArrayList()
            moved = false
        } else if (action == MotionEvent.ACTION_MOVE) {
            moved = true
            isMoveInSection = true
        }
        val info = toInfo(ev)
        // a tap: the finger went up where it came down
        if (action == MotionEvent.ACTION_UP && !moved) info.keyword = 1
        gesture.add(info)
        // CANCEL also ends the gesture, so an interrupted gesture is still saved, without the tap
        // mark.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The count is the number of touches. For example, DOWN, three MOVEs and UP give 5.
            processor.saveData(AtData(wwkk.app(), TYPE_MAIN_PAGE, gesture, gesture.size))
            gesture = ArrayList()
        }
    }

    private fun toInfo(ev: MotionEvent): MotionEventInfo {
        // Sums over all pointers. The plain fields below read only the first pointer.
        var pressures = 0f
        var majors = 0f
        var minors = 0f
        for (i in 0 until ev.pointerCount) {
            pressures += ev.getPressure(i)
            majors += ev.getTouchMajor(i)
            minors += ev.getTouchMinor(i)
        }
        val app = wwkk.app()
        // The raw coordinates are the first pointer's screen position. A point outside the real
        // screen size gives "0".
        val inScreen = ev.rawX >= 0 && ev.rawY >= 0 &&
            ev.rawX < Utils.getTrueScreenWidth(app) && ev.rawY < Utils.getTrueScreenHeight(app)
        val toolType = ev.getToolType(0)
        return MotionEventInfo().apply {
            horizontal_distance = ev.x.toString()
            vertical_distance = ev.y.toString()
            // All touches of one gesture share the same downTime, so it groups them.
            group = ev.downTime.toString()
            action = ev.actionMasked.toString()
            // The time since the gesture's DOWN in ms, so the DOWN itself gives "0".
            press_time = (ev.eventTime - ev.downTime).toString()
            pressure = ev.pressure.toString()
            in_active_area = flag(inScreen)
            touch_major_distance = ev.touchMajor.toString()
            touch_minor_distance = ev.touchMinor.toString()
            // Set when another window covers this one where the touch happened.
            obscured = flag(ev.flags and MotionEvent.FLAG_WINDOW_IS_OBSCURED != 0)
            accumulated_pressure = pressures.toString()
            accumulated_touch_major_distance = majors.toString()
            accumulated_touch_minor_distance = minors.toString()
            source = ev.source.toString()
            tool_type = toolType.toString()
            device_id = ev.deviceId.toString()
            // a finger or pen that presses, as a touch screen reports it
            m_is_ok = flag(ev.pressure > 0 && toolType != MotionEvent.TOOL_TYPE_UNKNOWN)
        }
    }

    /**
     * Every field of the record is a string, so booleans are stored as "1" or "0".
     */
    private fun flag(value: Boolean) = if (value) "1" else "0"
}

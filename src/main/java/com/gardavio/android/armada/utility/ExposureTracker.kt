package com.gardavio.android.armada.utility

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.view.View

import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.sdk.ArmadaManager
import com.torrevio.slice.cut.asmr.StringFog

import java.lang.ref.WeakReference

import org.json.JSONArray

class ExposureTracker private constructor(material: BaseMaterial) {
    companion object {
        private val trackers = ArrayList<ExposureTracker>()
        private var stateReceiver: BroadcastReceiver? = null

        fun track(material: BaseMaterial): ExposureTracker {
            val tracker = ExposureTracker(material)
            trackers.add(tracker)
            return tracker
        }

        private fun copyTrackers(): List<ExposureTracker> {
            return ArrayList(trackers)
        }
    }

    // Liveness
    private var viewRef: WeakReference<View>? = null
    var attached = false
    private var missingViewCount = 0

    // Hidden
    private var hidden = false
    private var hiddenCount = 0

    // Covered
    private var windowFocused = true
    private var visibilityPercent = 100
    private var coveredCount = 0

    // Visible time
    private var exposures = ArrayList<ViewRegion>()
    private var lastTickMillis = 0L
    private var visibleMillis = 0L

    // Identifiers
    private var materialSpace: Int = 0
    private var materialType: Int = 0
    private var trackingId: String = ""
    private var tag: String? = null

    init {
        this.materialSpace = material.materialSpace
        this.materialType = material.materialType
        this.tag = material.tagValue
        this.trackingId = DeviceInfo.hash(
            (materialSpace.toString() + StringFog.decrypt("") + tag + " " + TimeUtils.now())
                .toByteArray(Charsets.UTF_8)
        )
    }

    private fun setHidden(hidden: Boolean) {
        accumulateVisibleTime()
        if (this.hidden != hidden) {
            this.hidden = hidden
            reportState()
        }
    }

    fun attach(view: View) {
        this.viewRef = WeakReference(view)
        lastTickMillis = TimeUtils.now()
        attached = true
        if (stateReceiver == null) {
            stateReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent?) {
                    if (intent == null || intent.action == null) return
                    val action = intent.action
                    when (action) {
                        StringFog.decrypt("") -> setAllHidden(true)
                        StringFog.decrypt("") -> if (!DeviceInfo.isLocked(context)) {
                            setAllHidden(false)
                        }

                        StringFog.decrypt("") -> setAllHidden(false)
                    }
                }

                private fun setAllHidden(hidden: Boolean) {
                    for (t in copyTrackers()) {
                        t.setHidden(hidden)
                    }
                }
            }

            val context = view.context
            val applicationContext = context.applicationContext
            val intentFilter = IntentFilter()
            intentFilter.addAction(StringFog.decrypt(""))
            intentFilter.addAction(StringFog.decrypt(""))
            intentFilter.addAction(StringFog.decrypt(""))
            applicationContext.registerReceiver(stateReceiver, intentFilter)
        }

        view.postDelayed(PollTask(view, this), 1000)
    }

    fun detach() {
        attached = false
        trackers.remove(this)
        accumulateVisibleTime()
        if (ArmadaManager.sDataCollect != null) {
            val params = HashMap<String, Any>()
            params[StringFog.decrypt("")] = trackingId
            params[StringFog.decrypt("")] = materialSpace
            params[StringFog.decrypt("")] = materialType
            tag?.let { params[StringFog.decrypt("")] = it }
            params[StringFog.decrypt("")] = missingViewCount
            params[StringFog.decrypt("")] = hiddenCount
            params[StringFog.decrypt("")] = coveredCount
            params[StringFog.decrypt("")] = visibleMillis
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), params)
        }
    }

    fun update(view: View, windowFocus: Boolean, exposures: ArrayList<ViewRegion>) {
        accumulateVisibleTime()
        var shouldReport = false
        if (windowFocused != windowFocus) {
            windowFocused = windowFocus
            shouldReport = true
        }
        val visibilityPercent = computeVisibilityPercent(view, exposures)
        if (Math.abs(visibilityPercent - this.visibilityPercent) > 1) {
            this.visibilityPercent = visibilityPercent
            shouldReport = true
        }
        this.exposures = ArrayList(exposures)
        if (shouldReport) {
            reportState()
        }
    }

    private fun computeVisibilityPercent(
        view: View,
        exposures: List<ViewRegion>
    ): Int {
        val viewRect = Rect()
        if (view.getGlobalVisibleRect(viewRect)) {
            val overlapRects = ArrayList<Rect>()
            for (r in exposures) {
                val tempRect = Rect(viewRect)
                if (tempRect.intersect(
                        r.left,
                        r.top,
                        r.left + r.width,
                        r.top + r.height
                    )
                ) {
                    overlapRects.add(tempRect)
                }
            }
            val overlapArea: Int = computeOverlapArea(overlapRects)
            val visArea =
                (viewRect.bottom - viewRect.top) * (viewRect.right - viewRect.left) - overlapArea
            val area = view.width * view.height
            return visArea * 100 / area
        }
        return 0
    }

    // Sums the areas of the rects and subtracts each pairwise intersection
    private fun computeOverlapArea(rects: ArrayList<Rect>): Int {
        val ovrlaps = ArrayList<Rect>()
        var i = 0
        val listSize = rects.size - 1
        while (i < listSize) {
            var curr = i + 1
            val total = rects.size
            while (curr < total) {
                val tempRect = Rect(rects[i])
                if (tempRect.intersect(Rect(rects[curr]))) {
                    ovrlaps.add(tempRect)
                }
                curr++
            }
            i++
        }
        var area = 0
        for (r in rects) {
            area += (r.right - r.left) * (r.bottom - r.top)
        }
        for (r in ovrlaps) {
            area -= (r.right - r.left) * (r.bottom - r.top)
        }
        return area
    }

    private fun accumulateVisibleTime() {
        if (windowFocused && !hidden && visibilityPercent > 0) {
            visibleMillis += TimeUtils.now() - lastTickMillis
        }
        lastTickMillis = TimeUtils.now()
    }

    private fun reportState() {
        val view = viewRef?.get()
        if (view == null || !windowFocused) {
            missingViewCount++
        }
        if (hidden) {
            hiddenCount++
        }
        if (windowFocused && visibilityPercent == 0) {
            coveredCount++
        }
        if (ArmadaManager.sDataCollect != null) {
            val params = HashMap<String, Any>()
            params[StringFog.decrypt("")] = trackingId
            params[StringFog.decrypt("")] = materialSpace
            params[StringFog.decrypt("")] = materialType
            tag?.let { params[StringFog.decrypt("")] = it }
            params[StringFog.decrypt("")] = visibilityPercent
            params[StringFog.decrypt("")] = !windowFocused
            params[StringFog.decrypt("")] = hidden
            params[StringFog.decrypt("")] = exposures.isNotEmpty()
            val array = JSONArray()
            for (r in exposures) {
                array.put(r.toJson())
            }
            params[StringFog.decrypt("")] = array.toString()
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), params)
        }
    }

    private class PollTask(view: View, owner: ExposureTracker) : Runnable {
        private val viewRef: WeakReference<View> = WeakReference(view)
        private val owner: ExposureTracker = owner
        override fun run() {
            val view = viewRef.get()
            if (view != null && owner.attached) {
                val exposures = DeviceInfo.getCoveringRegions(view)
                val windowFocus = DeviceInfo.hasWindowFocus(view)
                owner.update(view, windowFocus, exposures)
                view.postDelayed(PollTask(view, owner), 1000)
            }
        }
    }
}

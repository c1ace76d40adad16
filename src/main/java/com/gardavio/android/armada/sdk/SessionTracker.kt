/*
 * Runs one process-wide tracker that listens to activity lifecycle callbacks, groups activities
 * into task traces, measures foreground time, and times material records against the activities
 * they appear over. addRecord holds a pending record. The next resumed activity whose class name
 * passes KeywordFilter adopts a copy of it, keyed by the activity's hashCode. When that activity
 * is destroyed, the record may be sent to the data collector, either at once or after DELAY_MS on
 * the main thread. When startedCount drops to zero, the foreground state is reset and the
 * ActivityWatcher is finished.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.annotation.RestrictTo
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.utility.ArmadaLog
import com.torrevio.slice.cut.asmr.StringFog

/**
 * Tracks the start of sessions of this application.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class SessionTracker private constructor() {
  companion object {
    /**
     * Serves both as the delay in milliseconds before a destroyed record is judged and as the
     * totalMs threshold. A record with all neighbour activities set and totalMs of 500 or more is
     * dropped instead of sent.
     */
    private const val DELAY_MS = 500

    private val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SessionTracker() }

    var tag: String = StringFog.decrypt("")
      private set

    /**
     * Delayed sends run on the main looper, the same thread that delivers lifecycle callbacks, so
     * records is touched from one thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun getInstance(): SessionTracker = instanceLazy.value

    @JvmStatic
    fun prepare() {
    }
  }

  private var source: String? = null
  private var channel: String? = null
  private var foregroundTime: Long = 0
  private val callbacks = LifecycleCallbacks()
  private var tracker: ActivityWatcher? = null
  private val tasks = ArrayList<ActivityTaskTrace>()

  /**
   * Reading this property refreshes foregroundTime, which fillStats reports. For example,
   * foregroundMs of 3000 plus a resume 2000 ms ago gives 5000. The property is true from the first
   * resume until the last started activity stops.
   */
  val hasSession: Boolean
    get() {
      foregroundTime = 0

      if (callbacks.resumeTime != 0L) {
        if (SystemClock.elapsedRealtime() - callbacks.resumeTime > 0) {
          foregroundTime = callbacks.foregroundMs + (SystemClock.elapsedRealtime() - callbacks.resumeTime)
        }
      }

      return callbacks.currentActivity != null
    }

  fun setSourceInternal(source: String?) {
    this.source = source
  }

  fun getSource(): String? {
    return source
  }

  fun setChannelInternal(channel: String?) {
    this.channel = channel
  }

  fun getChannel(): String? {
    return channel
  }

  fun getTopActivityName(): String {
    return tracker?.topActivityName() ?: ""
  }

  fun getTopActivityId(): Int {
    return tracker?.topActivityId() ?: -1
  }

  /**
   * Returns the session id of the first trace that has a started activity, or an empty string when
   * none has one.
   */
  fun getSessionIdValue(): String {
    for (task in tasks) {
      if (task.hasCurrentActivity()) {
        return task.getSessionId()
      }
    }
    return ""
  }

  /**
   * Foreground time here is the value computed by the last read of hasSession. The final entry is
   * the time elapsed since the current foreground run began.
   */
  fun fillStats(stats: MutableMap<String, Any>?) {
    if (stats == null) {
      return
    }

    callbacks.currentActivity?.name?.let {
      stats[StringFog.decrypt("")] = it
    }

    stats[StringFog.decrypt("")] = foregroundTime
    stats[StringFog.decrypt("")] = (SystemClock.elapsedRealtime() - callbacks.startTime)
  }

  fun addRecord(material: BaseMaterial) {
    // Only one pending record is held, so a second call before a tracked activity resumes replaces
    // the first.
    callbacks.pendingRecord = RecordFactory.createRecord(material)
  }

  /**
   * Registers the activity lifecycle callbacks of the tracker.
   */
  fun register(application: Application) {
    application.registerActivityLifecycleCallbacks(callbacks)
  }

  fun setSource(source: String) {
    this.source = source
  }

  fun setChannel(channel: String) {
    this.channel = channel
  }

  /**
   * hash holds the activity's hashCode and is matched against the keys of records when the
   * activity is destroyed.
   */
  private class ActivityRef {
    var name: String? = null
    var hash: Int = 0
  }

  private class ActivityRecord {
    var timestamp: Long = 0
    var id: Int = 0
    var activityName: String? = null
    var code: Int = 0
    var source: String? = null
    var createdActivity: ActivityRef? = null
    var startedActivity: ActivityRef? = null
    var resumedActivity: ActivityRef? = null
    var stoppedActivity: ActivityRef? = null
    var visibleMs: Long = 0
    var idleMs: Long = 0
    var totalMs: Long = 0

    /**
     * Shallow copy: the copy shares the ActivityRef objects with the source record.
     */
    private constructor(record: ActivityRecord) {
      timestamp = record.timestamp
      id = record.id
      activityName = record.activityName
      code = record.code
      source = record.source
      createdActivity = record.createdActivity
      startedActivity = record.startedActivity
      resumedActivity = record.resumedActivity
      stoppedActivity = record.stoppedActivity
      visibleMs = record.visibleMs
      idleMs = record.idleMs
      totalMs = record.totalMs
    }

    constructor()

    fun copy() = ActivityRecord(this)

    override fun toString(): String {
      return "${StringFog.decrypt("")}$id" +
          "${StringFog.decrypt("")}$activityName${StringFog.decrypt("")}" +
          "${StringFog.decrypt("")}$code" +
          "${StringFog.decrypt("")}$source${StringFog.decrypt("")}" +
          "${StringFog.decrypt("")}${createdActivity?.name}${StringFog.decrypt("")}" +
          "${StringFog.decrypt("")}${startedActivity?.name}${StringFog.decrypt("")}" +
          "${StringFog.decrypt("")}${resumedActivity?.name}${StringFog.decrypt("")}" +
          "${StringFog.decrypt("")}${stoppedActivity?.name}${StringFog.decrypt("")}" +
          "${StringFog.decrypt("")}$visibleMs" +
          "${StringFog.decrypt("")}$idleMs" +
          "${StringFog.decrypt("")}$totalMs" +
          StringFog.decrypt("")
    }
  }

  private object RecordFactory {
    fun createRecord(material: BaseMaterial): ActivityRecord {
      val record = ActivityRecord()
      record.id = material.materialSpace
      record.code = material.materialType
      record.activityName = material.slotId
      record.source = material.adUnit.source
      return record
    }
  }

  private inner class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    private val records = HashMap<Int, ActivityRecord>()

    private var startedCount = 0
    internal var startTime: Long = 0
    internal var pendingRecord: ActivityRecord? = null
    internal var currentActivity: ActivityRef? = null
    private var previousActivity: ActivityRef? = null
    private var lastActivity: ActivityRef? = null
    internal var resumeTime: Long = 0
    internal var foregroundMs: Long = 0

    /**
     * Offers the activity to each trace in list order and stops at the first one that accepts it.
     * Otherwise it starts a new trace with source as the root name and channel as the referrer.
     * The channel is cleared after every creation, so it reaches only a trace created by the very
     * next activity.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
      // Try to add the activity to an existing task.
      var found = false
      for (task in tasks) {
        if (task.track(activity)) {
          found = true
          break
        }
      }
      // If not found, create new session for the activity.
      if (!found) {
        val task = ActivityTaskTrace(getSource(), getChannel())
        task.track(activity)
        tasks.add(task)
      }

      setChannelInternal(null)
    }

    /**
     * The move of startedCount from 0 to 1 marks a new foreground run, which resets startTime and
     * creates a fresh ActivityWatcher.
     */
    override fun onActivityStarted(activity: Activity) {
      startedCount += 1
      if (startedCount == 1) {
        startTime = SystemClock.elapsedRealtime()
        tracker = ActivityWatcher()
      }
      tracker?.onStarted(activity)

      for (task in tasks) {
        task.updateCurrentActivity(activity)
      }
    }

    override fun onActivityResumed(activity: Activity) {
      resumeTime = SystemClock.elapsedRealtime()

      // Shifts the history back one step before currentActivity is replaced, so previousActivity
      // and lastActivity name the two activities resumed before this one.
      previousActivity = lastActivity
      lastActivity = currentActivity
      val ref = ActivityRef()
      ref.name = activity.javaClass.name
      ref.hash = activity.hashCode()
      // Only the first resume of a tracked activity adopts the pending record, and later resumes
      // just refresh its timestamp. For example, with startTime 10000 and this resume at 12500,
      // visibleMs is 2500.
      if (isTracked(activity) && !records.containsKey(activity.hashCode())) {
        val record = pendingRecord?.copy()
        record?.let {
          it.visibleMs = SystemClock.elapsedRealtime() - startTime
          it.createdActivity = previousActivity
          it.startedActivity = lastActivity
          it.totalMs = foregroundMs
          it.resumedActivity = ref
          records[activity.hashCode()] = it
          pendingRecord = null
        }
      }
      records[activity.hashCode()]?.apply {
        timestamp = SystemClock.elapsedRealtime()
      }

      currentActivity = ref
      tracker?.onResumed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
      // Adds the interval since the matching resume to foregroundMs.
      foregroundMs += SystemClock.elapsedRealtime() - resumeTime

      if (isTracked(activity)) {
        records[activity.hashCode()]?.let {
          // Adds the interval since this activity's last resume, as stamped in onActivityResumed.
          it.idleMs += (SystemClock.elapsedRealtime() - it.timestamp)
        }
      }

      tracker?.onPaused(activity)
    }

    override fun onActivityStopped(activity: Activity) {
      tracker?.onStopped(activity)
      startedCount -= 1
      // The last stop ends the foreground run and clears the history that new records take their
      // neighbour activities from.
      if (startedCount == 0) {
        previousActivity = null
        lastActivity = null
        currentActivity = null
        resumeTime = 0
        foregroundMs = 0
        tracker?.finish()
        tracker = null
      }

      for (task in tasks) {
        task.clearCurrentActivity(activity)
      }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /**
     * Every trace is told of the destruction because each one decrements only for its own task
     * ids. Finished traces are removed after the loop so the list is not changed while it is being
     * iterated.
     */
    override fun onActivityDestroyed(activity: Activity) {
      val finishedTasks = ArrayList<ActivityTaskTrace>()
      for (task in tasks) {
        if (task.reportIfFinished(activity)) {
          finishedTasks.add(task)
        }
      }
      tasks.removeAll(finishedTasks)

      if (!isTracked(activity)) {
        return
      }

      val key = activity.hashCode()
      records[key]?.let { record ->
        // The activity that is current when this one is destroyed
        val current = currentActivity
        // When no other activity is current yet, the check waits DELAY_MS so that an activity
        // resumed in the meantime can be recorded as stoppedActivity.
        if (current == null || current.hash == key) {
          mainHandler.postDelayed({
            records.remove(key)?.let {
              val now = currentActivity
              if (now != null && now.hash != key) {
                it.stoppedActivity = now
              }
              // A record is sent only when some neighbour activity is missing or the foreground
              // total before it was under DELAY_MS. Otherwise it is dropped.
              if (it.createdActivity == null
                  || it.startedActivity == null
                  || it.stoppedActivity == null
                  || it.totalMs < DELAY_MS) {
                sendRecord(it.copy())
              }
            }
          }, DELAY_MS.toLong())
        } else {
          // Another activity is already current, so it is taken as stoppedActivity, which is why
          // stoppedActivity is not among the send conditions below.
          record.stoppedActivity = current
          if (record.createdActivity == null
              || record.startedActivity == null
              || record.totalMs < DELAY_MS) {
            sendRecord(record.copy())
          }
          records.remove(key)
        }
      }
    }

    private fun isTracked(activity: Activity): Boolean {
      // The match is made on the class's canonical name.
      return KeywordFilter.instance.containsKeyword(activity.javaClass.canonicalName)
    }

    /**
     * Fields that are null are left out of the map instead of being stored as null.
     */
    private fun sendRecord(record: ActivityRecord) {
      if (ArmadaManager.sDebugMode) {
        ArmadaLog.instance.debug("${StringFog.decrypt("")}$record")
      }
      val values = HashMap<String, Any>()
      values[StringFog.decrypt("")] = record.id
      record.activityName?.let {
        values[StringFog.decrypt("")] = it
      }
      values[StringFog.decrypt("")] = record.code
      record.source?.let {
        values[StringFog.decrypt("")] = it
      }
      record.createdActivity?.name?.let {
        values[StringFog.decrypt("")] = it
      }
      record.startedActivity?.name?.let {
        values[StringFog.decrypt("")] = it
      }
      record.resumedActivity?.name?.let {
        values[StringFog.decrypt("")] = it
      }
      record.stoppedActivity?.name?.let {
        values[StringFog.decrypt("")] = it
      }
      values[StringFog.decrypt("")] = record.idleMs
      values[StringFog.decrypt("")] = record.visibleMs
      values[StringFog.decrypt("")] = record.totalMs
      ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), values)
    }
  }
}

/*
 * Keeps a persisted list of timed records and reports each one to the data collector when it is
 * removed or left over from an earlier run. Every public call packs its arguments into a Message
 * and returns at once. MaterialLifeHandler then handles the messages one at a time, in order, on a
 * single background HandlerThread. For each non-alive message it reads the stored JSON, changes
 * the record list, and writes the JSON back. A separate alive message saves the current time every
 * minute, so flushRecords can close leftover records at the last time this process was known to be
 * running.
 */
package com.gardavio.android.armada.sdk

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.utility.TimeUtil
import com.google.gson.Gson
import com.torrevio.slice.cut.asmr.StringFog

class MaterialLifeTracker(private val settings: IMaterialSettings,
		private val dataCollector: IArmadaDataCollector) {

	companion object {

		/**
		 * Message codes that pick the branch in MaterialLifeHandler.handleMessage; MSG_FLUSH and
		 * MSG_ALIVE are sent with no Bundle data.
		 */
		private const val MSG_ADD = 1

		private const val MSG_REMOVE = 2

		private const val MSG_REPORT_REMOVE = 3

		private const val MSG_FLUSH = 4

		private const val MSG_ALIVE = 5

		/**
		 * Bundle keys shared by the public senders and handleMessage; KEY_SUB_NAME carries the
		 * location argument.
		 */
		private val KEY_ID = StringFog.decrypt("")

		private val KEY_NAME = StringFog.decrypt("")

		private val KEY_SUB_NAME = StringFog.decrypt("")

		private val KEY_START_TIME = StringFog.decrypt("")

		private val KEY_END_TIME = StringFog.decrypt("")
	}

	private val messageHandler: MaterialLifeHandler

	init {
		val handlerThread = HandlerThread(StringFog.decrypt(""))
		// The thread must be started before its looper is read, because HandlerThread only creates
		// the looper once it runs.
		handlerThread.start()
		messageHandler = MaterialLifeHandler(handlerThread.looper, settings, dataCollector)
	}

	/**
	 * The record is stored only if id, startTime and endTime are all positive and both strings are
	 * non-null; invalid input is dropped silently on the handler thread.
	 */
	fun addRecord(id: Int, name: String, location: String, startTime: Long, endTime: Long) {
		val message = Message()
		message.what = MSG_ADD
		val data = Bundle()
		data.putInt(KEY_ID, id)
		data.putString(KEY_NAME, name)
		data.putString(KEY_SUB_NAME, location)
		data.putLong(KEY_START_TIME, startTime)
		data.putLong(KEY_END_TIME, endTime)
		message.data = data
		messageHandler.sendMessage(message)
	}

	/**
	 * No time keys are put here, so the handler reads both times as 0; the remove branch does not
	 * use them.
	 */
	fun removeRecord(id: Int, name: String, location: String) {
		val message = Message()
		message.what = MSG_REMOVE
		val data = Bundle()
		data.putInt(KEY_ID, id)
		data.putString(KEY_NAME, name)
		data.putString(KEY_SUB_NAME, location)
		message.data = data
		messageHandler.sendMessage(message)
	}

	fun reportAndRemove(id: Int, name: String, location: String) {
		val message = Message()
		message.what = MSG_REPORT_REMOVE
		val data = Bundle()
		data.putInt(KEY_ID, id)
		data.putString(KEY_NAME, name)
		data.putString(KEY_SUB_NAME, location)
		message.data = data
		messageHandler.sendMessage(message)
	}


	/**
	 * Flush is queued before alive, so the handler reads lastAliveTime from the previous run
	 * before the first alive message overwrites it with the current time.
	 */
	fun flushRecords() {
		messageHandler.sendEmptyMessage(MSG_FLUSH)
		messageHandler.sendEmptyMessage(MSG_ALIVE)
	}


	class MaterialLifeHandler(looper: Looper,
			private val settings: IMaterialSettings,
			private val dataCollector: IArmadaDataCollector) : Handler(looper) {


		override fun handleMessage(msg: Message) {
			// Alive returns before the stored records are touched, and reposts itself 60000 ms
			// later, so the heartbeat keeps repeating on this thread.
			if (msg.what == MSG_ALIVE) {
				// Persist the alive timestamp once a minute
				val time = TimeUtil.now()
				settings.setAliveTime(time)
				sendEmptyMessageDelayed(MSG_ALIVE, 60000L)
				return
			}
			val data = msg.data

			// Missing keys read as 0 for getInt and getLong and as null for getString, and the
			// validity checks below reject those values.
			val id = data.getInt(KEY_ID)
			val name = data.getString(KEY_NAME)
			val loc = data.getString(KEY_SUB_NAME)
			val startTime = data.getLong(KEY_START_TIME)
			val endTime = data.getLong(KEY_END_TIME)

			// If nothing is stored or parsing throws, the list starts empty; the save at the end
			// then replaces any unreadable JSON with that empty list.
			val json = settings.readMaterialLife()
			var tracks: MaterialLifeRecords? = null
			json?.let {
				try {
					tracks = Gson().fromJson<MaterialLifeRecords>(it, MaterialLifeRecords::class.java)
				} catch (throwable: Throwable) {
					throwable.printStackTrace()
				}


			}

			if (tracks == null) {
				tracks = MaterialLifeRecords()
			}

			if (msg.what == MSG_ADD) {
				// For example, addRecord(3, "a", "b", 100, 0) is dropped because endTime is 0.
				// Duplicates are not checked, so the same id, name and location can be stored
				// twice.
				if (id > 0 && name != null && loc != null && startTime > 0 && endTime > 0) {
					val track = MaterialLifeRecords.Record()
					track.id = id
					track.name = name
					track.subName = loc
					track.startTime = startTime
					track.endTime = endTime
					tracks!!.records.add(track)
				}

			} else if (msg.what == MSG_REMOVE) {
				if (id > 0 && name != null && loc != null) {
					val record = findRecord(tracks!!, id, name, loc)
					if (record != null) {
						val reportTime = TimeUtil.now()
						reportRecord(record, StringFog.decrypt(""), reportTime)
						tracks!!.records.remove(record)
					}
				}

			} else if (msg.what == MSG_REPORT_REMOVE) {
				if (id > 0 && name != null && loc != null) {
					val record = findRecord(tracks!!, id, name, loc)
					if (record != null) {
						val reportTime = TimeUtil.now()
						reportRecord(record, StringFog.decrypt(""), reportTime)
						tracks!!.records.remove(record)
					}
				}

			} else if (msg.what == MSG_FLUSH) {
				// Records left from the previous run end at the last known alive time
				val aliveTime = settings.lastAliveTime
				// If no alive time was ever saved, the leftover records are cleared without being
				// reported.
				if (aliveTime > 0) {

					for (record in tracks!!.records) {
						reportRecord(record, StringFog.decrypt(""), aliveTime)
					}

				}
				tracks!!.records.clear()
			}

			// Every message except alive ends here, so the list is written back even when nothing
			// changed.
			try {
				val updated = Gson().toJson(tracks)
				settings.saveMaterialLife(updated)

			} catch (throwable: Throwable) {
				throwable.printStackTrace()
			}
		}

		/**
		 * Returns the first record in list order that matches on id, name and subName, or null if
		 * none does.
		 */
		private fun findRecord(tracks: MaterialLifeRecords, id: Int, name: String, location: String): MaterialLifeRecords.Record? {
			for (record in tracks.records) {
				if (id == record.id
					&& name == record.name
					&& location == record.subName
				) {
					return record
				}
			}
			return null
		}

		private fun reportRecord(record: MaterialLifeRecords.Record, action: String, reportTime: Long) {
			val id = record.id
			val name = record.name
			val startTime = record.startTime
			val endTime = record.endTime
			// If any check fails, for example a stored record with endTime 0, nothing is sent, but
			// the caller still removes the record.
			if (id > 0 && name != null && startTime > 0 && endTime > 0 && reportTime > 0) {
				val map = HashMap<String, Any>()
				map[StringFog.decrypt("")] = id
				map[StringFog.decrypt("")] = name
				map[StringFog.decrypt("")] = startTime
				map[StringFog.decrypt("")] = endTime
				map[StringFog.decrypt("")] = reportTime
				map[StringFog.decrypt("")] = action
				dataCollector.recordData(StringFog.decrypt(""), map)
			}
		}
	}

}

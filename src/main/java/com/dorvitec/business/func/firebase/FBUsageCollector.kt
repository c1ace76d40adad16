/*
 * One collector per process is built lazily by getInstance from the application context, and each
 * record call becomes a single FirebaseAnalytics.logEvent call with a Bundle of string params.
 */
package com.dorvitec.business.func.firebase

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Data points to Google Analytics for Firebase: each record is an event with its values as text.
 */
class FBUsageCollector private constructor(context: Context) {

    private val analytics = FirebaseAnalytics.getInstance(context)

    fun record(event: String, values: Map<String, Any>) {
        val params = Bundle()
        // Every value goes through toString, so an entry "count" to 3 is logged as the string "3".
        values.forEach { (key, value) -> params.putString(key, value.toString()) }
        analytics.logEvent(event, params)
    }

    companion object {
        @Volatile
        private var sInstance: FBUsageCollector? = null

        fun getInstance(context: Context): FBUsageCollector = sInstance ?: synchronized(this) {
            // The second null check inside the lock stops two threads that both saw null from each
            // building an instance. applicationContext keeps the singleton from holding an
            // Activity.
            sInstance ?: FBUsageCollector(context.applicationContext).also { sInstance = it }
        }
    }
}

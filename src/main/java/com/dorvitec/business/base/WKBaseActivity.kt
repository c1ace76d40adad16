/*
 * The base activity passes the intent on when it is created, and marks the start and end of
 * tracing around each resumed period.
 */
package com.dorvitec.business.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dorvitec.business.func.apptracer.PageType
import com.dorvitec.business.wwkk

/**
 * The base of the app's screens: each hands its intent to the opa manager, and the tracer times
 * each one while it is resumed.
 */
open class WKBaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, including a recreation after a configuration change, with the
        // same intent.
        wwkk.opa().processFCMMixData(intent)
    }

    override fun onResume() {
        super.onResume()
        // Paired with traceEnd in onPause, so each visible stretch is timed under the class name.
        wwkk.tracer().traceStart(javaClass.name, PageType.activity)
    }

    override fun onPause() {
        super.onPause()
        // true marks the page as a WKBaseActivity.
        wwkk.tracer().traceEnd(javaClass.name, true, PageType.activity)
    }
}

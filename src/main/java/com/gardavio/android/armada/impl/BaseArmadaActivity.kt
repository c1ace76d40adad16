/*
 * Gives each armada screen a ScreenTracker created in onCreate, which subclasses use to remember
 * the referrer and whether the user left.
 */
package com.gardavio.android.armada.impl

import android.app.Activity
import android.os.Bundle

/**
 * Base of armada's own screens: its tracker keeps where the screen was opened from and whether the
 * user left it.
 */
open class BaseArmadaActivity : Activity() {

    protected var tracker: ScreenTracker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh tracker is made on each creation, so a recreated screen starts with no referrer
        // and not backgrounded. The tracker is null before onCreate.
        tracker = ScreenTracker()
    }

    class ScreenTracker {
        var referrer: String? = null
            private set
        var backgrounded = false
            private set

        fun setReferrer(referrer: String) {
            this.referrer = referrer
        }

        fun markBackgrounded() {
            backgrounded = true
        }
    }
}

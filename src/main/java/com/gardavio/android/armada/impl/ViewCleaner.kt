/*
 * Detaches the view from its parent, if it has one, and drops its click listener so the view holds
 * no callback.
 */
package com.gardavio.android.armada.impl

import android.view.View
import android.view.ViewGroup

/**
 * Takes a destroyed material's view off the screen.
 */
object ViewCleaner {

    @JvmStatic
    fun clean(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        view.setOnClickListener(null)
    }
}

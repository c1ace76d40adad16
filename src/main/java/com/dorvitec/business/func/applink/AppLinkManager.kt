/*
 * Holds the install-referrer data and the target deep-link URI. handleDeferredDeepLink reports
 * whether it handled one, and resetHandleState clears that state.
 */
package com.dorvitec.business.func.applink

import android.content.Context
import android.net.Uri

/**
 * Deferred deep links: from the install referrer or Facebook, started once.
 */
interface AppLinkManager {

    fun getInstallReferrerData(): HashMap<String, String>

    fun getTargetUri(): Uri?

    fun init()

    fun handleDeferredDeepLink(context: Context): Boolean

    fun resetHandleState()
}

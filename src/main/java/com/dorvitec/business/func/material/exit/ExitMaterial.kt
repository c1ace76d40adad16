/*
 * Schedules its own requests on the main looper, with at most one waiting at a time. Where the
 * material does not show, it records a feature view, plus a should-show record when loading is
 * allowed.
 */
package com.dorvitec.business.func.material.exit

import android.os.Handler
import android.os.Looper
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import com.torrevio.slice.cut.asmr.StringFog

/**
 * The exit material: the main screen requests it a while after it shows, and shows it on back
 * through WKBaseExitProgressActivity.
 */
class ExitMaterial : AbstractWKBaseMaterial() {

    private val handler = Handler(Looper.getMainLooper())
    private val request = Runnable { checkAndRequestMaterial() }

    /** Requests the material [delayMillis] from now; a request still waiting is replaced. */
    fun checkAndRequestDelay(delayMillis: Int) {
        // Removing first leaves a single request: calling with 3000 and then 5000 leaves only the
        // request due 5000 ms after the second call.
        handler.removeCallbacks(request)
        handler.postDelayed(request, delayMillis.toLong())
    }

    /** Where the material is not shown: the place was reached, and it should have shown if it may load. */
    fun recordFeaturePvOrShouldShow() {
        val adSpace = getMaterial()?.davinciId ?: return
        wwkk.dp().recordADFeaturePv(adSpace, getDpMap())
        if (FluytManager.CHECK_SHOW_STATUS_SUCCESS == canLoadAd()) {
            // The event id hashes the token together with the current time in milliseconds, so
            // each call makes a new id.
            val eventId = Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
            wwkk.dp().recordADShouldShow(adSpace, getDpMap(), eventId)
        }
    }
}

package com.gardavio.android.armada.impl.admob

import com.google.android.gms.ads.AdRequest

/**
 * Settings the AdMob loaders apply before each request. The app sets none beyond the test device,
 * which the loaders add themselves, so both steps leave the SDK and the request as they are.
 */
object AdmobConfigHelper {

    /** Before a request of the placement. */
    @JvmStatic
    fun prepare(placement: String) {
    }

    /** Before the request is built. */
    @JvmStatic
    fun prepare(builder: AdRequest.Builder) {
    }
}

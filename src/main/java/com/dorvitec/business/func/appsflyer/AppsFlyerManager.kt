package com.dorvitec.business.func.appsflyer

import com.appsflyer.AppsFlyerLib
import com.dorvitec.business.wwkk

/**
 * The app's AppsFlyer (wwkk.appsflyer()).
 */
class AppsFlyerManager {

    /** The attribution link that each data point carries; none here (no conversion data comes). */
    var afUrl: String? = null

    /** Tells AppsFlyer that the app is active (DPManager.openActiveRecord). */
    fun activate() = AppsFlyerLib.getInstance().startTracking(wwkk.app())
}

/*
 * An app must subclass this and supply its application id.
 */
package com.dorvitec.business.base

import android.app.Application

/**
 * The Application that an app on this SDK extends; it names its application id.
 */
abstract class WKBaseDproApplication : Application() {

    abstract fun getApplicationId(): String
}

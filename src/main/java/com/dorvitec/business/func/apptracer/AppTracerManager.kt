/*
 * The tracing interface. It covers the app and page session ids, the foreground state, the timing
 * of each page's start and end, page types and named events. An implementation is registered on an
 * Application, and state listeners are added to hear foreground and background changes.
 */
package com.dorvitec.business.func.apptracer

import android.app.Application
import androidx.fragment.app.Fragment

/**
 * Traces the app's sessions and pages (wwkk.tracer()).
 */
interface AppTracerManager {

    fun create()

    fun init()

    fun doTest(text: String)

    fun getAppSessionId(): String

    fun getPageSessionId(): String

    fun isApplicationInBackground(): Boolean

    /** The activity on top while the app is in the foreground, else null. */
    fun isApplicationInForeground(): String?

    val topActivity: String?

    fun register(app: Application)

    /**
     * Undoes register for the same Application.
     */
    fun unregister(app: Application)

    /**
     * The overload without a type leaves the page type to the implementation.
     */
    fun traceStart(pageKey: String)

    fun traceStart(pageKey: String, pageType: PageType)

    /**
     * isWKBaseActivity tells the tracer that the page is a WKBaseActivity. WKBaseActivity passes
     * true.
     */
    fun traceEnd(pageKey: String, isWKBaseActivity: Boolean, pageType: PageType)

    /**
     * otherPageInfo adds extra fields to the page's record, and null adds none.
     */
    fun traceEnd(pageKey: String, isWKBaseActivity: Boolean, pageType: PageType, otherPageInfo: Map<String, Any>?)

    fun traceFragmentStart(pageKey: String)

    fun traceFragmentEnd(fragment: Fragment, pageKey: String)

    fun traceFragmentEnd(fragment: Fragment, pageKey: String, otherPageInfo: Map<String, Any>?)

    /**
     * Fragments report changes of visibility through this call, besides starting and ending.
     */
    fun traceFragmentIsVisibleToUser(fragment: Fragment, pageKey: String, isVisibleToUser: Boolean)

    fun refreshAppSessionId(activityName: String?)

    fun refreshPageSessionId()

    fun destroy()

    fun addAppStateChangedListener(listener: AppStateChangedListener)

    fun removeAppStateChangedListener(listener: AppStateChangedListener)

    /**
     * PageType.getPageType reads these registrations when the tracer is AppTracerImpl.
     */
    fun registerPageType(pageName: String, pageType: PageType)

    fun unregisterPageType(pageName: String)

    fun traceEvent(eventName: String, pageType: PageType)

    /**
     * A named event, optionally with a duration.
     */
    fun traceEvent(eventName: String, pageType: PageType, duration: Long)
}

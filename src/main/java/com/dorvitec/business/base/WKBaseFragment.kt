/*
 * Subclasses override getAdditionalPageInfo to add their own fields. The default null adds
 * nothing.
 */
package com.dorvitec.business.base

import androidx.fragment.app.Fragment

/**
 * The base of the app's fragments: what it adds to the record of its page when the tracer ends it.
 */
open class WKBaseFragment : Fragment() {

    open fun getAdditionalPageInfo(): Map<String, Any>? = null
}

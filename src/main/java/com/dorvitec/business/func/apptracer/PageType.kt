/*
 * Page kinds, whose names are written into trace records.
 */
package com.dorvitec.business.func.apptracer

import com.dorvitec.business.wwkk

/**
 * What a traced page is; count and all_duration mark the app's own records.
 */
enum class PageType {
    activity, fluyt, fragment, count, all_duration;

    companion object {
        /** The name of the type that [key] is registered with (registerPageType), else of [default]. */
        fun getPageType(key: String, default: PageType): String =
            ((wwkk.tracer() as? AppTracerImpl)?.registerPageTypeMap?.get(key) ?: default).name
    }
}

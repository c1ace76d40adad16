package com.dorvitec.business.func.apptracer

/**
 * What a traced page is; count and all_duration mark the app's own records.
 */
enum class PageType {
    activity, fluyt, fragment, count, all_duration
}

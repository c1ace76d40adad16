package com.dorvitec.business.utils

object ObjectHelper {

    /** [obj], or a NullPointerException with [message] where it is null. */
    fun <T> requireNonNull(obj: T?, message: String): T = obj ?: throw NullPointerException(message)
}

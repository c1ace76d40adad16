package com.dorvitec.business.utils

import com.google.gson.Gson

object JsonTools {

    private val gson = Gson()

    /** null for a null text; throws on text that is no JSON of the class. */
    fun <T> fromJson(json: String?, clazz: Class<T>): T? = gson.fromJson(json, clazz)

    fun toJson(value: Any?): String = gson.toJson(value)
}

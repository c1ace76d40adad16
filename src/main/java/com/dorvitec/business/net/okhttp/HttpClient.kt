package com.dorvitec.business.net.okhttp

import okhttp3.OkHttpClient

/**
 * The business layer's HTTP client (the anti-cheat upload).
 */
object HttpClient {

    private val client = OkHttpClient()

    fun getClient(): OkHttpClient? = client
}

/*
 * Shares one started HandlerThread per loader type name, creating and starting it on first
 * request. The method is synchronized, so concurrent callers for the same name get the same
 * thread.
 */
package com.gardavio.android.armada.request

import android.os.HandlerThread
import com.gardavio.android.armada.api.IMaterialLoaderType

object HandlerThreadCache {

    private val threads = HashMap<String, HandlerThread>()

    @Synchronized
    fun getThread(type: IMaterialLoaderType): HandlerThread {
        val name = type.getTypeName()
        return threads[name] ?: HandlerThread(name).apply {
            start()
            threads[name] = this
        }
    }

}

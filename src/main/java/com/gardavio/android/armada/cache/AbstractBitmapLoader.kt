/*
 * Decodes bitmaps on a five-thread pool and hands each result to every callback registered for the
 * same key, keeping decoded bitmaps in an in-memory map. Callbacks live in two maps:
 * waitingCallbacks holds those registered under an original key until redirectRequest moves them
 * under the resolved file path into loadingCallbacks and starts a decode. requestBitmap serves a
 * cached bitmap at once or starts a BitmapTask unless the key is already in loadingKeys.
 * removeCallback detaches a callback from both maps and drops and recycles the cached bitmap of
 * any key left without callbacks. Subclasses supply decodeBitmap.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask

import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class AbstractBitmapLoader internal constructor(private val context: Context) {

    /**
     * Fixed pool shared by every BitmapTask of this loader; executeOnExecutor runs the tasks here
     * rather than on AsyncTask's default serial executor.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(5)

    /**
     * Keys with a decode in flight: added before a task starts and cleared in deliverBitmap
     * whether or not decoding succeeded, so a failed decode can be retried by a later request.
     */
    private val loadingKeys = ArrayList<String>()

    // callbacks waiting for a file path, keyed by the original key
    private val waitingCallbacks = ConcurrentHashMap<String, CopyOnWriteArraySet<BitmapCallback>>()
    // callbacks waiting for a decoded bitmap, keyed by the file path
    private val loadingCallbacks = ConcurrentHashMap<String, CopyOnWriteArraySet<BitmapCallback>>()

    /**
     * Entries leave this map only in removeCallback, once their key has no callbacks left.
     */
    private val memoryCache = ConcurrentHashMap<String, Bitmap>()

    /**
     * Runs on a pool thread with the limits taken from the request; returning null means nothing
     * is cached or delivered.
     */
    abstract fun decodeBitmap(path: String, maxWidth: Int, maxHeight: Int): Bitmap?

    fun requestBitmap(key: String, callback: BitmapCallback, request: MtrImT) {
         // The callback is registered before the cache check, so even when served from memory it
         // stays in the set and is called again by any later deliverBitmap for this key until
         // removeCallback drops it.
         var callbacks = loadingCallbacks[key]
         if (callbacks == null) {
             callbacks = CopyOnWriteArraySet()
         }
         callbacks.add(callback)
         loadingCallbacks[key] = callbacks

         val memoryBitmap = memoryCache[key]
         if (memoryBitmap != null) {
             callback.deliver(memoryBitmap)
         } else {
             // If a decode for this key is already running, the callback only joins the set and is
             // served when that task finishes.
             if (!loadingKeys.contains(key)) {
                 loadingKeys.add(key)
                 BitmapTask(key, request).executeOnExecutor(executor)
             }
         }
    }

    /**
     * Callbacks registered here are not served until redirectRequest moves them to a file path.
     */
    internal fun addWaitingCallback(key: String, callback: BitmapCallback) {
        if (waitingCallbacks.containsKey(key)) {
            waitingCallbacks[key]?.add(callback)
        } else {
            val callbackSet = CopyOnWriteArraySet<BitmapCallback>()
            callbackSet.add(callback)
            waitingCallbacks[key] = callbackSet
        }
    }

    /**
     * Returns without doing anything when no callback waits on originalKey or currentKey is
     * already loading; otherwise the waiting set becomes the set for currentKey and one decode
     * starts for it.
     */
    internal fun redirectRequest(originalKey: String, currentKey: String, request: MtrImT) {
        if (!waitingCallbacks.containsKey(originalKey)
                || loadingKeys.contains(currentKey)) {
            return
        }

        // Marked before the task starts so a second redirect or request for the same path does not
        // start another decode.
        loadingKeys.add(currentKey)
        val callbacks = waitingCallbacks.remove(originalKey)
        if (callbacks != null) {
            loadingCallbacks[currentKey] = callbacks
            BitmapTask(currentKey, request).executeOnExecutor(executor)
        }
    }

    /**
     * Each map is walked twice: the first pass collects keys whose sets become empty, the second
     * removes them, so no key is removed while its key set is being iterated.
     */
    internal fun removeCallback(callback: BitmapCallback) {
        val loadingTemp = ArrayList<String>()
        for (key in loadingCallbacks.keys) {
            val callbacks = loadingCallbacks[key]
            if (callbacks != null) {
                if (callbacks.contains(callback)) {
                    callbacks.remove(callback)
                }
                if (callbacks.isEmpty()) {
                    loadingTemp.add(key)
                }
            }
        }
        // A key left with no callbacks loses its cached bitmap, which is also recycled, so a later
        // requestBitmap for that key decodes it again.
        for (key in loadingTemp) {
            loadingCallbacks.remove(key)
            val bitmap = memoryCache.remove(key)
            if (bitmap != null) {
                bitmap.recycle()
            }
        }

        val waitingTemp = ArrayList<String>()
        for (key in waitingCallbacks.keys) {
            val callbacks = waitingCallbacks[key]
            if (callbacks != null) {
                if (callbacks.contains(callback)) {
                    callbacks.remove(callback)
                }
                if (callbacks.isEmpty()) {
                    waitingTemp.add(key)
                }
            }
        }
        for (key in waitingTemp) {
            waitingCallbacks.remove(key)
        }
    }

    /**
     * decodeBitmap runs on a pool thread; onPostExecute runs on the main thread, so caching and
     * callback delivery happen there.
     */
    private inner class BitmapTask(private val key: String,
                                   private val request: MtrImT) : AsyncTask<Any, Void, Bitmap>() {
        override fun doInBackground(vararg params: Any?): Bitmap? {
            return loadInBackground(*params)
        }

        override fun onPostExecute(result: Bitmap?) {
            deliverBitmap(result)
        }

        protected fun loadInBackground(vararg params: Any?): Bitmap? {
            return decodeBitmap(key, request.getMaxWidth(context), request.getMaxHeight(context))
        }

        /**
         * On a null result nothing is cached or delivered, yet the key is still cleared from
         * loadingKeys.
         */
        protected fun deliverBitmap(bitmap: Bitmap?) {
            if (bitmap != null) {
                memoryCache[key] = bitmap

                val bitmapCallbacks = loadingCallbacks[key]
                if (bitmapCallbacks != null) {
                    for (callback in bitmapCallbacks) {
                        callback.deliver(bitmap)
                    }
                }
            }

            loadingKeys.remove(key)
        }

    }
}

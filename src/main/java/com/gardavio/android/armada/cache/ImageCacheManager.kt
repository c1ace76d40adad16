/*
 * Runs image cache work off the calling thread. store, fetch and remove each wrap their work in an
 * AsyncTask and submit it to one executor shared by every instance, so all tasks run one at a time
 * in submission order. fetch asks the path loader for a cached path for the key. When a path comes
 * back, the bitmap loader loads it for the request; otherwise the request is registered as a
 * waiting callback under that key. The instance returned by obtain joins a DiskCacheLoader backed
 * by ProviderCacheDatabase to a FileBitmapLoader that it shares.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.os.AsyncTask
import android.text.TextUtils
import com.gardavio.android.armada.sdk.ArmadaManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ImageCacheManager : ImageCache {

    companion object {
        private val executor: ExecutorService
        private var instance : ImageCacheManager? = null

        init {
            executor = Executors.newSingleThreadExecutor()
        }

        /**
         * Creates the shared instance on first call from ArmadaManager.sPluginContext and throws
         * NullPointerException while that context is null. Later calls return the same instance
         * whatever the context is then.
         */
        fun obtain(): ImageCacheManager {
            if (instance == null) {
                val pluginContext = ArmadaManager.sPluginContext
                if (pluginContext == null) {
                    throw NullPointerException()
                }
                instance = ImageCacheManager(pluginContext)
            }

            return instance ?: throw NullPointerException()
        }
    }

    private lateinit var pathLoader: AbstractPathLoader
    private lateinit var bitmapLoader: AbstractBitmapLoader

    private constructor(context: Context): super() {
        bitmapLoader = FileBitmapLoader(context)
        pathLoader = DiskCacheLoader(context, ProviderCacheDatabase(context), bitmapLoader)
    }

    constructor(pathLoader: AbstractPathLoader, bitmapLoader: AbstractBitmapLoader) {
        this.pathLoader = pathLoader
        this.bitmapLoader = bitmapLoader
    }

    /**
     * Only triggers the path loader for the key with these options; the path it returns is
     * discarded.
     */
    override fun store(key: String, request: MtrImT) {
        TaskRunner(Runnable {
            pathLoader.loadPath(key, request)
        }).executeOnExecutor(executor)
    }

    override fun fetch(key: String, request: ImageRequest) {
        TaskRunner(Runnable {
            val path = pathLoader.loadPath(key, request.options)

            // An empty or null path sends the request to the waiting list, so the later path
            // result is expected to come back through the bitmap loader under this key.
            if (!TextUtils.isEmpty(path)) {
                bitmapLoader.requestBitmap(path!!, request, request.options)
            } else {
                bitmapLoader.addWaitingCallback(key, request)
            }
        }).executeOnExecutor(executor)
    }

    override fun remove(request: ImageRequest) {
        TaskRunner(Runnable {
            bitmapLoader.removeCallback(request)
        }).executeOnExecutor(executor)
    }

    /**
     * Used only as a wrapper so the Runnable runs on the given executor; it returns no result and
     * has no progress or post-execution steps.
     */
    private inner class TaskRunner(private val task: Runnable): AsyncTask<Any, Any, Any>() {
        override fun doInBackground(vararg params: Any?): Any? {
            task.run()
            return null
        }
    }
}

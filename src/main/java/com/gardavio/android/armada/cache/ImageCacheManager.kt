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

        fun obtain(): ImageCacheManager {
            if (instance == null) {
                val sPluginContext = ArmadaManager.sPluginContext
                if (sPluginContext == null) {
                    throw NullPointerException()
                }
                instance = ImageCacheManager(sPluginContext)
            }

            return instance ?: throw NullPointerException()
        }
    }

    private lateinit var database: AbstractPathLoader
    private lateinit var storage: AbstractBitmapLoader

    private constructor(context: Context): super() {
        storage = FileBitmapLoader(context)
        database = DiskCacheLoader(context, ProviderCacheDatabase(context), storage)
    }

    constructor(database: AbstractPathLoader, storage: AbstractBitmapLoader) {
        this.database = database
        this.storage = storage
    }

    override fun store(key: String, request: MtrImT) {
        TaskRunner(Runnable {
            database.loadPath(key, request)
        }).executeOnExecutor(executor)
    }

    override fun fetch(key: String, request: ImageRequest) {
        TaskRunner(Runnable {
            val path = database.loadPath(key, request.options)

            if (!TextUtils.isEmpty(path)) {
                storage.requestBitmap(path!!, request, request.options)
            } else {
                storage.addWaitingCallback(key, request)
            }
        }).executeOnExecutor(executor)
    }

    override fun remove(request: ImageRequest) {
        TaskRunner(Runnable {
            storage.removeCallback(request)
        }).executeOnExecutor(executor)
    }

    private inner class TaskRunner(private val task: Runnable): AsyncTask<Any, Any, Any>() {
        override fun doInBackground(vararg params: Any?): Any? {
            task.run()
            return null
        }
    }
}

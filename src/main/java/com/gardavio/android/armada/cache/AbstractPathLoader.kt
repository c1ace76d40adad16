/*
 * Resolves a source path to a local file path, reusing a disk-cache entry while its file still
 * exists and otherwise downloading on a five-thread pool. loadPath either returns the cached path
 * at once or starts a PathLoadTask, tracked in pendingPaths, and returns null. A non-empty
 * downloaded path is stored in the disk cache on the pool thread; on completion the task calls the
 * bitmap loader's redirectRequest, moving callbacks that wait under the source path to the file
 * path so it gets decoded. Subclasses supply downloadFile.
 */
package com.gardavio.android.armada.cache

import android.os.AsyncTask
import android.text.TextUtils

import java.io.File
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class AbstractPathLoader internal constructor(private val diskCache: CacheConfig,
                                                       private val bitmapLoader: AbstractBitmapLoader) {
    private val executor: ExecutorService = Executors.newFixedThreadPool(5)

    private val pendingPaths = ArrayList<String>()

    abstract fun downloadFile(path: String): String?

    // Returns the cached file path if it is still valid, otherwise starts a download and returns null
    fun loadPath(path: String, request: MtrImT): String? {

        // A stored entry whose file is missing or not a regular file is removed from the disk
        // cache, and the path falls through to a fresh download.
        val diskBitmapPath = diskCache.getPath(path)
        if (diskBitmapPath != null && !TextUtils.isEmpty(diskBitmapPath)) {
            if (isValidFile(diskBitmapPath)) {
                return diskBitmapPath
            } else {
                diskCache.remove(path)
            }
        }

        // A path already being downloaded is not queued twice; the caller still gets null.
        if (!pendingPaths.contains(path)) {
            pendingPaths.add(path)

            PathLoadTask(path, request).executeOnExecutor(executor)
        }

        return null
    }

    fun isValidFile(path: String): Boolean {
        val file = File(path)

        return file.exists() && file.isFile
    }

    private inner class PathLoadTask(private val path: String,
                                     private val request: MtrImT) : AsyncTask<Any, Void, String>() {

        override fun doInBackground(vararg params: Any?): String? {
            return downloadInBackground(*params)
        }

        override fun onPostExecute(result: String?) {
            deliverPath(result)
        }

        protected fun downloadInBackground(vararg params: Any?): String? {
            val bitmapPath = downloadFile(path)
            if (bitmapPath != null && !TextUtils.isEmpty(bitmapPath)) {
                diskCache.put(path, bitmapPath)
            }

            return bitmapPath
        }

        /**
         * The parameter shadows the task's own path, so the source path is reached through
         * this@PathLoadTask; it leaves pendingPaths even when the download failed, allowing a
         * retry.
         */
        protected fun deliverPath(path: String?) {
            if (path != null && !TextUtils.isEmpty(path)) {
                bitmapLoader.redirectRequest(this@PathLoadTask.path, path, request)
            }

            pendingPaths.remove(this@PathLoadTask.path)
        }
    }
}

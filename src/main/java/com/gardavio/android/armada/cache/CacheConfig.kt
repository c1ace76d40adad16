package com.gardavio.android.armada.cache

/**
 * Index of the image files on disk: image key to file path.
 */
interface CacheConfig {
    fun getPath(key: String): String?

    fun put(key: String, path: String)

    fun remove(key: String)
}

package com.gardavio.android.armada.cache

/**
 * The image cache of material images.
 */
interface ImageCache {
    /** Downloads the image ahead of its use. */
    fun store(key: String, request: MtrImT)

    /** Loads the image into the request's view. */
    fun fetch(key: String, request: ImageRequest)

    /** Cancels the request. */
    fun remove(request: ImageRequest)
}

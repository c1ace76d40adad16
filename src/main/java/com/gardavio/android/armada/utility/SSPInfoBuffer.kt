/*
 * Collects SSPInfo reports in a list guarded by the object's lock, and sends them all through
 * sendSSP when cleared.
 */
package com.gardavio.android.armada.utility

/**
 * Request and fill reports held back until a material of the app is shown; then they are sent.
 */
object SSPInfoBuffer {

    private val buffer = ArrayList<SSPInfo>()

    @JvmStatic
    @Synchronized
    fun add(info: SSPInfo) {
        buffer.add(info)
    }

    /** Sends the held reports and empties the buffer. */
    @JvmStatic
    fun clear() {
        // The list is copied and emptied under the lock and sent outside it, so sending does not
        // hold up add, and reports added meanwhile wait for the next clear.
        val infos = synchronized(this) {
            val copy = ArrayList(buffer)
            buffer.clear()
            copy
        }
        for (info in infos) {
            info.sendSSP()
        }
    }
}

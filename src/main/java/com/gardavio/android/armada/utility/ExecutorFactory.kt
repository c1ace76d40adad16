/*
 * Holds one single-thread executor, so submitted tasks run one at a time in the order they were
 * submitted.
 */
package com.gardavio.android.armada.utility

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The single background thread that writes armada's records in order.
 */
object ExecutorFactory {

    private val serialExecutor: Executor = Executors.newSingleThreadExecutor()

    /**
     * Returned as Any, so callers must cast it to Executor before use.
     */
    fun executor(): Any = serialExecutor
}

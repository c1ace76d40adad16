/*
 * One shared pool of two threads. Tasks beyond two wait in an unbounded queue, and the pool is
 * never shut down here.
 */
package com.gardavio.android.armada.sdk.impression

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Background threads of the loaders' request preparation.
 */
object ImpressionExecutors {

    private val executor: Executor = Executors.newFixedThreadPool(2)

    @JvmStatic
    fun getExecutor(): Executor = executor
}

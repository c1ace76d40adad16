/*
 * Wraps a space id so it prints as a plain number in logs.
 */
package com.gardavio.android.armada.sdk

/**
 * Names the space a log line of a [MaterialLoadTask] is about.
 */
class MaterialLogTag(val materialId: Int) {
    override fun toString(): String = materialId.toString()
}

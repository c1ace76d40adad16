package com.gardavio.android.armada.utility

import android.content.Context
import android.os.Build

import com.torrevio.slice.cut.asmr.StringFog

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader

object EnvironmentChecker {
    fun isSuspicious(context: Context): Boolean {
        return buildTagsMatch() || anyListedFileExists() || commandHasOutput(context)
    }

    private fun buildTagsMatch(): Boolean {
        val tags = Build.TAGS
        return tags != null && tags.contains(StringFog.decrypt(""))
    }

    private fun anyListedFileExists(): Boolean {
        val paths = arrayOf(
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt("")
        )
        for (p in paths) {
            if (File(p).exists()) {
                return true
            }
        }
        return false
    }

    private fun commandHasOutput(context: Context): Boolean {
        // A marker file is kept while the command runs; an existing marker skips the check
        val marker = File(context.filesDir, StringFog.decrypt(""))
        if (marker.exists()) return false
        try {
            marker.createNewFile()
        } catch (_: IOException) {
            return false
        }

        var process: Process? = null
        var result = false
        try {
            process = Runtime.getRuntime().exec(arrayOf(StringFog.decrypt(""), StringFog.decrypt("")))
            val input = BufferedReader(InputStreamReader(process.inputStream))
            val line = input.readLine()
            result = (line != null)
        } catch (_: Throwable) {
            // Exec failed
        } finally {
            try { process?.destroy() } catch (_: Throwable) {}
        }

        // cleanup marker
        if (marker.exists()) {
            try { marker.delete() } catch (_: Throwable) {}
        }

        return result
    }
}

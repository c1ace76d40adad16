/*
 * Reads a config text from a fixed asset file and returns it as one string, or null when the asset
 * can't be opened or reading fails.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.gardavio.android.armada.api.IConfigAssist
import com.torrevio.slice.cut.asmr.StringFog
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

internal class AssetConfigReader : IConfigAssist {
    override fun readConfig(context: Context): String? {
        var inputStream: InputStream? = null
        try {
            // An open failure is only logged; the stream stays null, reading is skipped and null
            // is returned.
            inputStream = context.assets.open(StringFog.decrypt(""))
        } catch (e: IOException) {
            e.printStackTrace()
        }
        var result: String? = null
        if (null != inputStream) {
            var isr: InputStreamReader? = null
            var br: BufferedReader? = null
            try {
                isr = InputStreamReader(inputStream)
                br = BufferedReader(isr)
                val sb = StringBuffer()
                var temp: String? = br.readLine()
                // readLine strips line endings and none are added back, so lines "a" and "b" come
                // back as "ab".
                while (null != temp) {
                    sb.append(temp)
                    temp = br.readLine()
                }
                // Set only after the whole stream is read, so an IOException mid-read leaves
                // result null rather than partial.
                result = sb.toString()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // Each close has its own try, so one failing close still lets the others run.
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                try {
                    isr?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                try {
                    br?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return result
    }
}

/*
 * Downloads a URL into a file under an app cache subfolder and returns the file's absolute path,
 * or null when the download does not complete with HTTP 200 or throws. URLs starting with a
 * StringFog-decoded prefix are treated as local paths, and the part after the prefix is returned
 * only if that file exists. Each download gets a name built from a timestamp plus an encoding of
 * the URL path. The folder is resolved afresh on every access to cacheFolder.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import com.gardavio.android.armada.utility.DeviceInfo
import com.gardavio.android.armada.utility.TimeUtils
import com.torrevio.slice.cut.asmr.StringFog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class DiskCacheLoader(private val context: Context, config: CacheConfig, bitmapLoader: AbstractBitmapLoader)
    : AbstractPathLoader(config, bitmapLoader) {

    /**
     * The getter has no backing field, so each read checks storage state and creates the folder
     * again. It prefers the external cache dir when the storage state matches a decoded constant
     * and SDK is 19 or higher, and otherwise uses the internal cache dir.
     */
    private val cacheFolder: File
        get() {
            var cacheDir: File? = null
            if (StringFog.decrypt("") == Environment.getExternalStorageState() &&
                    Build.VERSION.SDK_INT >= 19) {
                cacheDir = context.externalCacheDir
            }
            if (null == cacheDir) {
                cacheDir = context.cacheDir
            }
            val cacheDirPath = File(cacheDir, StringFog.decrypt(""))
            if (cacheDirPath.exists()) {
                // A plain file already sitting at the folder's path is deleted so mkdir can create
                // the directory in its place.
                if (cacheDirPath.isFile) cacheDirPath.delete()
                cacheDirPath.mkdir()
            } else {
                cacheDirPath.mkdir()
            }
            return cacheDirPath
        }

    override fun downloadFile(urlStr: String): String? {
        var connection: HttpURLConnection? = null
        var inputStream: InputStream? = null
        var output: FileOutputStream? = null
        var result: File? = null
        var success = false

        if (urlStr.startsWith(StringFog.decrypt(""))) {
            val localPath = urlStr.substring(StringFog.decrypt("").length, urlStr.length)
            return if (File(localPath).exists()) localPath else null
        }
        try {
            val url = URL(urlStr)
            connection = url.openConnection() as HttpURLConnection
            // Only a 30 second connect timeout is set. Reads use the connection's default timeout.
            connection.connectTimeout = 30 * 1000
            connection.requestMethod = StringFog.decrypt("")
            var encodeStr = ""
            // The file name is the timestamp, a decoded separator, then DeviceInfo.encode of the
            // URL path. When the path is empty, the name is the timestamp alone.
            if (!TextUtils.isEmpty(url.path)) {
                encodeStr = DeviceInfo.encode(url.path.toByteArray())
            }
            val filename = if (!TextUtils.isEmpty(encodeStr)) {
                TimeUtils.getTimestamp().toString() + StringFog.decrypt("") + encodeStr
            } else {
                TimeUtils.getTimestamp().toString()
            }
            result = File(cacheFolder, filename)
            if (result.exists()) result.delete()

            // Any status other than 200 leaves success false and writes nothing, so the method
            // returns null.
            if (HttpURLConnection.HTTP_OK == connection.responseCode) {
                inputStream = connection.inputStream
                val data = ByteArray(1024)
                var downloadLength = 0
                output = FileOutputStream(result)
                // Copies in 1 KB chunks until read returns 0 or -1 at end of stream.
                downloadLength = inputStream!!.read(data, 0, data.size)
                while (downloadLength > 0) {
                    output.write(data, 0, downloadLength)
                    downloadLength = inputStream.read(data, 0, data.size)
                }
                connection.disconnect()
                inputStream.close()
                output.close()
                // success is set only after every stream closed without throwing. An exception
                // during the copy therefore gives null.
                success = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // These closes and disconnect run on every path. On the success path the streams were
            // already closed, and closing them again here has no effect.
            if (null != inputStream) {
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            try {
                output?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            connection?.disconnect()
        }

        return if (success && null != result) result.absolutePath else null
    }
}

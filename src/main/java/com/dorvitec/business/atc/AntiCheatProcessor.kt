/*
 * Buffers AtData records on disk and uploads them to a server in batches. saveData hands each
 * record to a private handler thread, which writes it to its own file under the app's files
 * directory. A Timer posts an upload message to the same thread every 30 seconds, so saving and
 * uploading never run at the same time. On each upload tick the code checks a daily limit and a
 * non-Wi-Fi send limit, then splits the cached files into batches bounded by count and size. Each
 * batch is posted as JSON along with screen, proxy and bandwidth details, and its files are
 * deleted only when the server reports success.
 */
package com.dorvitec.business.atc

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log

import com.gardavio.android.resource.ui.core.CoreHelper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.torrevio.slice.cut.asmr.StringFog
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.net.okhttp.HttpClient
import com.dorvitec.business.utils.DavinciHelper
import com.dorvitec.business.utils.NetworkUtils
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Arrays
import java.util.Timer
import java.util.TimerTask

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

/**
 * 防作弊运行逻辑。
 */
class AntiCheatProcessor {
    companion object {
        private val CONTENT_TYPE_JSON = StringFog.decrypt("")
        private val SERVER_API = StringFog.decrypt("")
        private val PATH_ANTICHEAT = StringFog.decrypt("")
        private const val WHAT_UPLOAD = 0x01
        private const val WHAT_SAVE = 0x02
        /**
         * Used both as the first delay and as the repeat interval, so the first upload tick comes
         * 30 seconds after construction.
         */
        private val CHECK_PERIOD = 30 * 1000L

        //非wifi网络环境最多发送6次
        private val MAX_SEND_COUNT_NOT_WIFI = 6

        //单次最多上传100个文件
        private val SINGLE_MAXIMUM_UPLOAD_FILE_COUNT = 100
        //单次最多上传1M数据
        private val SINGLE_MAXIMUM_UPLOAD_FILE_SIZE = 1 * 1024 * 1024

        //一天最多上传40次
        private val MAX_SEND_COUNT_ONE_DAY = 40
    }

    /**
     * The thread whose looper runs WorkingHandler; every save and upload runs on it one at a time.
     */
    private var mHandlerThread: HandlerThread
    private var mWorkingHandler: WorkingHandler
    private var mGson: Gson
    private var mTimer: Timer? = null
    /**
     * Counts requests that got any HTTP response since the last resetSendCount, successful or not.
     * canUpload compares it with MAX_SEND_COUNT_NOT_WIFI.
     */
    private var sendCount: Int = 0

    /**
     * Starts the thread before building the handler, because the handler needs the thread's
     * looper. The timer starts last, since its task posts to mWorkingHandler.
     */
    init {
        mHandlerThread = HandlerThread(StringFog.decrypt(""))
        mHandlerThread.start()
        mWorkingHandler = WorkingHandler(mHandlerThread.looper)
        mGson = GsonBuilder().disableHtmlEscaping().create()
        startTimerCheck()
    }

    /**
     * Does nothing if a timer already exists, so calling it twice never schedules two ticks.
     */
    private fun startTimerCheck() {
        if (mTimer == null) {
            mTimer = Timer()
            mTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    mWorkingHandler.sendEmptyMessage(WHAT_UPLOAD)
                }
            }, CHECK_PERIOD, CHECK_PERIOD)
        }
    }

    private fun stopTimerCheck() {
        mTimer?.cancel()
        mTimer = null
    }

    /**
     * Cancels the timer first so no new ticks are posted. Quitting the looper then drops any
     * queued saves or uploads, and later saveData calls are not delivered.
     */
    fun quit() {
        stopTimerCheck()
        mHandlerThread.quit()
    }

    /**
     * Drops the record when data or its mes field is null. Otherwise the write happens later on
     * the handler thread, so the caller never blocks on file I/O.
     */
    fun saveData(data: AtData?) {
        if (null == data?.mes) {
            return
        }
        val msg = mWorkingHandler.obtainMessage(WHAT_SAVE, data)
        mWorkingHandler.sendMessage(msg)
        if (wwkk.isDebug()) {
            Log.i(StringFog.decrypt(""), StringFog.decrypt("") + data)
        }
    }

    /**
     * Any exception in a save or upload is caught and printed here, so one failing message does
     * not stop the thread from handling later ones.
     */
    inner class WorkingHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            try {
                when (msg.what) {
                    WHAT_UPLOAD -> {
                        if (canUpload()) {
                            prepareUpload()
                        }

                        // Runs on every tick, whether or not an upload was allowed.
                        // isMoveInSection, which upload reads, therefore reflects only what
                        // happened since the previous tick.
                        val helper = AntiCheatHelper.get()
                        helper?.resetMoveState()
                    }

                    WHAT_SAVE -> {
                        val atData = msg.obj as AtData
                        saveToFile(atData)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns true only for HTTP 200 with a body whose JSON error code is 0. Every other outcome
     * is logged through onUploadFailed and returns false. The request is executed synchronously,
     * which is acceptable because this runs on the handler thread.
     */
    private fun upload(list: ArrayList<AtData>?): Boolean {
        if (null != list && !list.isEmpty()) {
            // Copies the records and then empties the caller's list.
            val temp = ArrayList<AtData>(list)
            list.removeAll(temp)
            var hm = HashMap<String, Any>()
            hm[StringFog.decrypt("")] = temp
            hm[StringFog.decrypt("")] =
                Utils.getTrueScreenWidth(wwkk.app()).toString() + ""
            hm[StringFog.decrypt("")] =
                Utils.getTrueScreenHeight(wwkk.app()).toString() + ""
            // Sends one of two constant strings, depending on whether AntiCheatHelper reports
            // movement in the section. A missing helper counts as no movement.
            hm[StringFog.decrypt("")] = if (AntiCheatHelper.get()
                    ?.isMoveInSection == true
            ) StringFog.decrypt(
                ""
            ) else StringFog.decrypt("")
            hm[StringFog.decrypt("")] = AntiCheatHelper.getProxy()
            hm[StringFog.decrypt("")] =
                AntiCheatHelper.getLinkDownstreamBandwidthKbps().toString() + ""
            hm[StringFog.decrypt("")] =
                StringFog.decrypt("")
            hm[StringFog.decrypt("")] =
                Utils.getVersionCode(wwkk.app().applicationContext)
                    .toString() + ""

            //encrypt json
            var encryptedOut: String? = null
            try {
                val json = mGson.toJson(hm)
                // Serializes the whole map once and passes the JSON to CoreHelper.set; an
                // exception there leaves encryptedOut null.
                encryptedOut = CoreHelper.set(json)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // 加密成功时只发送密文
            if (!TextUtils.isEmpty(encryptedOut)) {
                // With a non-empty result, the plain map is replaced by one holding only that
                // string and a constant field. Otherwise the plain map is sent as it is.
                hm = HashMap<String, Any>()
                hm[StringFog.decrypt("")] = encryptedOut ?: ""
                hm[StringFog.decrypt("")] = StringFog.decrypt("")
            }
            val outHm = HashMap<String, Any>()
            // The inner map goes in as a JSON string nested inside the outer JSON, so the body is
            // double-encoded.
            outHm[StringFog.decrypt("")] = mGson.toJson(hm)
            outHm[StringFog.decrypt("")] =
                StringFog.decrypt("")

            val body = RequestBody.create(
                MediaType.parse(CONTENT_TYPE_JSON),
                mGson.toJson(
                    outHm
                )
            )
            // The URL is a constant prefix, then the current DavinciHelper domain, then
            // SERVER_API. The token header is added only when a non-empty token exists.
            val request: Request = Request.Builder()
                .url(StringFog.decrypt("") + DavinciHelper.domain + SERVER_API)
                .post(body)
                .run {
                    val token = wwkk.getToken()
                    if (!TextUtils.isEmpty(token)) addHeader(
                        StringFog.decrypt(""),
                        StringFog.decrypt("") + token
                    )
                    return@run this
                }.build()
            // With no client, the code logs the failure and returns false, and the records copied
            // into temp are not sent.
            val client: OkHttpClient = HttpClient.getClient()
                ?: return onUploadFailed(StringFog.decrypt("")).run {
                    return@upload false
                }
            val call = client.newCall(request)
            try {
                val response = call.execute()
                // Incremented only after a response arrives. An IOException during execute leaves
                // the count unchanged.
                sendCount++
                val responseBody = response.body()
                // Other status codes, or a missing body, are logged with the status code.
                if (200 == response.code() && responseBody != null) //code 成功
                {
                    val obj = JSONObject(responseBody.string())
                    val errorCode =
                        obj.getInt(StringFog.decrypt(""))
                    if (0 == errorCode) { //code success
                        return true //result success

                    }
                    // A parsed error code other than 0 is logged along with the code.
                    onUploadFailed(StringFog.decrypt("") + errorCode)
                } else {
                    onUploadFailed(StringFog.decrypt("") + response.code())
                    response.close()
                }
            } catch (e: IOException) {
                onUploadFailed(StringFog.decrypt(""))
                e.printStackTrace()
            } catch (e: JSONException) {
                onUploadFailed(StringFog.decrypt(""))
                e.printStackTrace()
            } catch (e: Exception) {
                onUploadFailed(StringFog.decrypt(""))
                e.printStackTrace()
            }
        }
        return false
    }

    private fun onUploadFailed(errorDesc: String) {
        if (wwkk.isDebug()) Log.i(StringFog.decrypt(""), StringFog.decrypt("") + errorDesc)
    }

    /**
     * Restores the non-Wi-Fi allowance, letting canUpload pass on mobile networks again until six
     * more requests get a response.
     */
    fun resetSendCount() {
        sendCount = 0
    }

    /**
     * 分批生成目标对象并上传。
     */
    private fun prepareUpload() {
        val folder = getFolder(wwkk.app())
        val files = folder.listFiles()
        if (null == files || files.size == 0) {
            return
        }
        var fileList = ArrayList<File>()
        wwkk.log(
            StringFog.decrypt(""),
            StringFog.decrypt("") + files.size
        )
        // Adds each file, and if that pushes the batch past a limit, takes the file back out,
        // uploads the batch, and starts a new batch with it. For example, with 250 small files the
        // batches are 100, 100 and 50. A single file over 1 MB produces an empty batch, which
        // upload rejects, and then a batch of its own.
        for (file in files) {
            fileList.add(file)
            if (isReachedThreshold(fileList)) {
                //分批生成
                fileList.remove(file)
                wwkk.log(
                    StringFog.decrypt(""),
                    StringFog.decrypt("") + fileList.size
                )
                generateAndUpload(fileList)
                fileList = ArrayList<File>() //renew
                fileList.add(file)
            }
        }

        //尾数
        wwkk.log(
            StringFog.decrypt(""),
            StringFog.decrypt("") + fileList.size
        )
        // Sends whatever is left after the loop. An empty list is a no-op because upload rejects
        // it.
        generateAndUpload(fileList)
    }

    /**
     * 是否达到阈值。
     */
    private fun isReachedThreshold(fileList: ArrayList<File>?): Boolean {
        if (null != fileList && !fileList.isEmpty()) {
            // The limits are strict: 100 files or exactly 1 MB still pass, and 101 files or 1 MB
            // plus one byte do not.
            val reachedMaxSize = fileList.size > SINGLE_MAXIMUM_UPLOAD_FILE_COUNT
            var totalSize = 0L
            for (file in fileList) {
                totalSize += file.length()
            }
            val reachedMaxTotal = totalSize > SINGLE_MAXIMUM_UPLOAD_FILE_SIZE
            return reachedMaxSize || reachedMaxTotal
        }
        return false
    }

    /**
     * 是否可以上传。
     */
    private fun canUpload(): Boolean {
        // Allowed when the daily limit is not reached and either fewer than six requests have had
        // a response or the device is on Wi-Fi.
        if (!checkUploadCountExceeding()) {
            if (sendCount < MAX_SEND_COUNT_NOT_WIFI) {
                return true
            }
            if (NetworkUtils.isWifi(wwkk.app().applicationContext)) {
                return true
            }
            return false
        }
        return false
    }

    /**
     * 检查上传数量 是否超标。
     */
    private fun checkUploadCountExceeding(): Boolean {
        val result: Boolean
        // A stored timestamp of 0 or from an earlier day is not today, so the stored counter is
        // reset to 0 and no limit applies.
        val last =
            SharePreUtils.getInstance()
                .getLong(StringFog.decrypt(""), 0)
        if (DateUtils.isToday(last)) {
            val max =
                SharePreUtils.getInstance()
                    .getInt(StringFog.decrypt(""), 0)
            wwkk.log(
                StringFog.decrypt(""),
                StringFog.decrypt("") + max
            )
            // The limit is reached at 40 or more, not only above it.
            result = if (max >= MAX_SEND_COUNT_ONE_DAY) {
                true
            } else false
        } else {
            result = false
            SharePreUtils.getInstance()
                .putInt(StringFog.decrypt(""), 0)
        }
        return result
    }

    private fun saveToFile(data: AtData) {
        // While the daily limit is reached, new records are discarded rather than written.
        if (checkUploadCountExceeding()) {
            return
        }
        // Trims the cache before each write, so the folder holds at most about 5000 files.
        checkCacheFileSize()
        var oos: ObjectOutputStream? = null
        try {
            oos = ObjectOutputStream(
                FileOutputStream(
                    getSaveFile(
                        getFolder(
                            wwkk.app()
                        )
                    )
                )
            )
            oos.writeObject(data)
            oos.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                if (null != oos) {
                    oos.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 检查本地缓存的文件数量，超过上限就删除最老的1000条。
     */
    @Synchronized
    private fun checkCacheFileSize() {
        val folder = getFolder(wwkk.app())
        val files = folder.listFiles() ?: return
        // Only more than 5000 triggers trimming. Trimming records the count and then removes 1000
        // files; for example, 5001 files leaves 4001.
        if (files.size > 5000) {
            wwkk.dp()
                .record(
                    DPConst.BASE_PATH + StringFog.decrypt(""),
                    files.size
                )
            val target = 1000
            // 排序，前面的是老的。
            Arrays.sort(files)
            for (i in 0 until target) {
                try {
                    files[i].delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun generateAndUpload(fileList: ArrayList<File>) {
        val result = ArrayList<AtData>()
        for (file in fileList) {
            var ois: ObjectInputStream? = null
            try {
                ois = ObjectInputStream(FileInputStream(file))
                // Files that cannot be read are skipped with a printed trace. A cast failure is
                // not caught here; it reaches handleMessage's catch and ends this tick's pass.
                result.add(ois.readObject() as AtData)
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } finally {
                try {
                    if (null != ois) {
                        ois.close()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        // On success, every file in the batch is deleted, including ones that were skipped as
        // unreadable. On failure, all of them stay for a later tick.
        if (upload(result)) {
            recordUploadCount()
            for (file in fileList) {
                try {
                    file.delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Called once per successful batch, so one tick with several batches can raise the daily count
     * more than once. It stores the current time and increments a stored counter.
     */
    private fun recordUploadCount() {
        SharePreUtils.getInstance()
            .putLong(StringFog.decrypt(""), System.currentTimeMillis())
        var total: Int =
            SharePreUtils.getInstance()
                .getInt(StringFog.decrypt(""), 0)
        total++
        SharePreUtils.getInstance()
            .putInt(StringFog.decrypt(""), total)
    }

    /**
     * Starts at the current millisecond and counts down until an unused name is found. Two saves
     * in the same millisecond get names t and t-1.
     */
    private fun getSaveFile(dir: File): File {
        var temp = System.currentTimeMillis()
        while (true) {
            val f = File(dir, "" + temp--)
            if (!f.exists()) {
                return f
            }
        }
    }

    /**
     * Creates the cache folder on first use; mkdir creates only this one level under filesDir.
     */
    private fun getFolder(context: Context): File {
        val folder = File(context.filesDir, PATH_ANTICHEAT)
        if (!folder.exists()) {
            folder.mkdir()
        }
        return folder
    }
}

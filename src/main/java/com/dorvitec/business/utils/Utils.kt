package com.dorvitec.business.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import com.dorvitec.business.wwkk
import java.io.IOException
import java.security.MessageDigest

object Utils {

    fun getProcessName(context: Context, pid: Int): String? {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
    }

    /** The text of an asset of the app, or null where it has none of that name. */
    fun getFromAssets(fileName: String): String? {
        return try {
            wwkk.app().assets.open(fileName).bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            null
        }
    }

    fun getTrueScreenWidth(context: Context): Int = realMetrics(context).widthPixels

    fun getTrueScreenHeight(context: Context): Int = realMetrics(context).heightPixels

    private fun realMetrics(context: Context): DisplayMetrics {
        val metrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
        return metrics
    }

    fun getVersionCode(context: Context): Int {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else info.versionCode
    }

    /** The device's Android id. */
    fun getIdentifier(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    fun getMncNetwork(context: Context): String = Utility.getMncNetwork(context) ?: ""

    val networkType: String?
        get() = NetworkUtils.getNetworkStateDisplayName(wwkk.app())

    val isWifi: Boolean
        get() = NetworkUtils.isWifi(wwkk.app())

    fun isNetworkAvailable(context: Context): Boolean = NetworkUtils.isConnected(context)

    fun getStringMD5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}

/*
 * Gathers device, network and identity facts from Android system services, puts them into request
 * parameter maps, and offers small helpers for ids, hashing, encoding and view coverage. Most
 * queries accept a null context or a missing service and return false, an empty string or -1
 * instead. canRequest, isConditionMet and isConnected all call isNetworkAvailable, so they share
 * one definition of a usable network. Background tasks run on a fixed pool of three threads,
 * reached through threadPool or executor.
 */
package com.gardavio.android.armada.utility

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import com.gardavio.android.armada.ArmadaConfig
import com.gardavio.android.armada.sdk.LoaderTypeRegistry
import org.json.JSONException
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * What armada needs to know of the device, its network and its ids, and the background threads it
 * runs small tasks on.
 */
object DeviceInfo {

    /** Error code of a server response that is no JSON object. */
    const val ERROR_NOT_JSON = 8002

    /**
     * Wraps an executor so callers can only get it through executor(). The internal constructor
     * keeps creation inside this module.
     */
    class ThreadPool internal constructor(private val pool: Executor) {
        fun executor(): Executor = pool
    }

    /**
     * Three fixed threads are shared by all callers, and tasks beyond three wait in the pool's
     * queue.
     */
    @JvmField
    val threadPool = ThreadPool(Executors.newFixedThreadPool(3))

    /**
     * Returns the object itself, for callers that expect an instance accessor.
     */
    val instance: DeviceInfo
        get() = this

    val executor: Executor
        get() = threadPool.executor()

    /** Whether a request may be sent now. */
    fun canRequest(context: Context): Boolean = isNetworkAvailable(context)

    /** Whether loaders may ask their networks now. */
    fun isConditionMet(context: Context?): Boolean = context != null && isNetworkAvailable(context)

    /**
     * Returns false for a null context, a missing connectivity service or no active network. It
     * reads activeNetworkInfo, not network capabilities.
     */
    fun isNetworkAvailable(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            ?: return false
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun isConnected(context: Context): Boolean = isNetworkAvailable(context)

    /** Whether the active network is not metered (wi-fi). */
    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            ?: return false
        return isNetworkAvailable(context) && !manager.isActiveNetworkMetered
    }

    /**
     * Returns -1 with no service or no capabilities, 1 for wi-fi, 2 for cellular and 0 for any
     * other transport. Wi-fi is tested first, so a network reporting both counts as 1.
     */
    fun getNetworkState(context: Context): Int {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            ?: return -1
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return -1
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 1
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 2
            else -> 0
        }
    }

    /** 0 screen off, 1 locked, 2 in use. */
    fun getDeviceState(context: Context): Int {
        // The screen is tested first, so a locked device with its screen off reports 0, not 1.
        return when {
            !DeviceStateUtil.isScreenOn(context) -> 0
            isLocked(context) -> 1
            else -> 2
        }
    }

    fun isLocked(context: Context): Boolean {
        val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
        return keyguard?.isKeyguardLocked ?: false
    }

    /**
     * Background restriction is only read from Android P on, so older versions return false.
     */
    fun isRestricted(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && manager?.isBackgroundRestricted == true
    }

    fun isPowerSaving(context: Context): Boolean {
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        return power?.isPowerSaveMode ?: false
    }

    /** Whether the app is in front. */
    fun checkHost(context: Context?): Boolean = context != null && DeviceStateUtil.isForeground(context)

    /**
     * A null context or a null setting gives an empty string, so callers never get null from here.
     */
    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context?): String {
        if (context == null) return ""
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    fun getDeviceId(context: Context?): String = getAndroidId(context)

    /** The advertising id needs Google Play services, which the app does not carry. */
    fun getAdvertisingId(context: Context?): String = ""

    fun getNetworkOperator(context: Context?): String {
        val telephony = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return telephony?.networkOperator ?: ""
    }

    fun getSimOperator(context: Context?): String {
        val telephony = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return telephony?.simOperator ?: ""
    }

    /**
     * Uses the SIM's country code, and falls back to the default locale's country when that code
     * is null or empty.
     */
    fun getCountryCode(context: Context?): String? {
        val telephony = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val country = telephony?.simCountryIso
        return if (!TextUtils.isEmpty(country)) country else Locale.getDefault().country
    }

    /** The device serial is not readable by apps; the android id stands for it. */
    fun getSerial(context: Context?): String? = getAndroidId(context)

    /** Free bytes of the app's storage. */
    fun getStorageSize(context: Context): Any {
        // If StatFs rejects the files directory path, the data directory is measured instead.
        // Either way the result is a Long count of bytes, returned as Any.
        return try {
            StatFs(context.filesDir.path).availableBytes
        } catch (e: IllegalArgumentException) {
            StatFs(Environment.getDataDirectory().path).availableBytes
        }
    }

    /**
     * Replaces any existing android_id and advertising_id entries. advertising_id is always the
     * empty string here.
     */
    fun putUserIds(context: Context?, params: HashMap<String, Any>) {
        params["android_id"] = getAndroidId(context)
        params["advertising_id"] = getAdvertisingId(context)
    }

    /**
     * Adds model, SDK level, locale and armada version, and the package name only when a context
     * is given. Existing keys are replaced.
     */
    fun putDeviceInfo(context: Context?, params: MutableMap<String, Any>) {
        params["model"] = Build.MODEL ?: ""
        params["os_version"] = Build.VERSION.SDK_INT
        params["locale"] = Locale.getDefault().toString()
        params["armada_version"] = ArmadaConfig.VERSION_CODE
        if (context != null) {
            params["package"] = context.packageName
        }
    }

    /**
     * The two helpers write different keys, so the order of the calls does not change the result.
     */
    fun appendCommonParams(context: Context?, params: HashMap<String, Any>) {
        putUserIds(context, params)
        putDeviceInfo(context, params)
    }

    /** Version of the network SDK of a platform and of armada. */
    fun getSdkVersion(platformName: String): Pair<String, Int> {
        // Takes the first registered loader type whose platform name matches. With no match the
        // SDK version is an empty string; the second value is always armada's own version code.
        val platform = LoaderTypeRegistry.getTypes()
            .map { it.getPlatform() }
            .firstOrNull { it.getPlatformName() == platformName }
        return Pair(platform?.getVersion() ?: "", ArmadaConfig.VERSION_CODE)
    }

    /** The error code a server response carries: 0, or [ERROR_NOT_JSON] when it is no JSON object. */
    fun parseErrorCode(response: String): Int {
        // Only checks that the text parses as a JSON object and ignores its contents, so any
        // object, even one describing an error, yields 0.
        return try {
            JSONObject(response)
            0
        } catch (e: JSONException) {
            ERROR_NOT_JSON
        }
    }

    /** The error code of a stored config, as [parseErrorCode]. */
    fun checkConfig(config: String): Int = parseErrorCode(config)

    /**
     * The three id makers share one format: the space, a hyphen and a random UUID, so space 12
     * gives an id starting with 12-.
     */
    fun createSspKey(space: Int): String? = space.toString() + "-" + UUID.randomUUID()

    fun generateSearchId(space: Int): String? = space.toString() + "-" + UUID.randomUUID()

    fun createUniqueId(space: Int): String = space.toString() + "-" + UUID.randomUUID()

    /** The title, else the name of the banner's file. */
    fun pickTitle(title: String?, bannerUrl: String?): String? {
        // A non-empty title wins. An empty title with no banner URL is returned as it is.
        // Otherwise the URL's last path segment is used, so /img/banner.png gives banner.png.
        if (!TextUtils.isEmpty(title) || TextUtils.isEmpty(bannerUrl)) return title
        return Uri.parse(bannerUrl).lastPathSegment
    }

    /** A file-name safe encoding of the bytes. */
    fun encode(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /**
     * Renders the SHA-1 digest as lowercase hex, two digits per byte, 40 characters in all.
     * Negative bytes print as ff-style values, and Locale.US keeps the digits ASCII.
     */
    fun hash(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(bytes)
        val builder = StringBuilder()
        for (b in digest) {
            builder.append(String.format(Locale.US, "%02x", b))
        }
        return builder.toString()
    }

    fun hasWindowFocus(view: View): Boolean = view.hasWindowFocus()

    /** The parts of the view that views drawn above it cover, in screen pixels. */
    fun getCoveringRegions(view: View): ArrayList<ViewRegion> {
        val regions = ArrayList<ViewRegion>()
        val viewRect = Rect()
        // Returns an empty list when no part of the view is visible on screen.
        if (!view.getGlobalVisibleRect(viewRect)) return regions
        var child: View = view
        var parent = view.parent
        // Walks up the hierarchy. At each level only the siblings after the current child, which
        // are drawn above it, are checked.
        while (parent is ViewGroup) {
            val index = parent.indexOfChild(child)
            for (i in index + 1 until parent.childCount) {
                val sibling = parent.getChildAt(i)
                val rect = Rect()
                // intersect clips the sibling's rect to the view's visible area, so only the
                // covered part is recorded. A sibling at 0,0 100x100 over a view at 50,50 100x100
                // gives 50,50 50x50.
                if (sibling.visibility == View.VISIBLE && sibling.getGlobalVisibleRect(rect)
                    && rect.intersect(viewRect)) {
                    regions.add(ViewRegion(rect.left, rect.top, rect.width(), rect.height()))
                }
            }
            // The parent becomes the child whose later siblings are checked next. The walk stops
            // at the first ancestor that is no ViewGroup.
            child = parent
            parent = parent.parent
        }
        return regions
    }
}
